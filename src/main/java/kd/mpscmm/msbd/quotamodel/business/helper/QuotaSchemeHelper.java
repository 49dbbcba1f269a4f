/*
 * Reads quota scheme configuration for the quota services, and only enabled and audited schemes
 * are visible. queryScheme loads one such scheme from the cache, and queryMatchKey builds on it to
 * union the match fields of all its calculation-setting entries. querySchemeEntry reads the same
 * entries through a query data set into QuotaSchemeConfigInfo objects ordered by priority, adding
 * source and target field maps from FieldMapHelper. getKeySet turns the stored JSON string arrays
 * into sets. convertStringToQFilter turns a serialized filter condition into a built FilterBuilder
 * for a given source entity type.
 */
package kd.mpscmm.msbd.quotamodel.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.FieldMapHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaSchemeConfigInfo;

/**
 * @description: 额度方案逻辑处理类
 */
public class QuotaSchemeHelper {
	/**
	 * <p>字符串转FilterBuilder</p>
	 *
	 * @param runcondition
	 *       	过滤条件JSON
	 * @param srcType
	 *       	源单类型
	 */
	public static FilterBuilder convertStringToQFilter(String runcondition, String srcType) {

		// Empty or null condition text returns null instead of a builder.
		if (StringUtils.isNotEmpty(runcondition)) {
			FilterCondition con = SerializationUtils.fromJsonString(runcondition,FilterCondition.class);
			// The condition's metadata is created first, the builder is made against the entity
			// type named by srcType, and buildFilter runs before the builder is returned.
			con.createMetaData();
			FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(srcType), con);
			fb.buildFilter();
			return fb;
		}
		return null;
	}
	
	/**
	 * <p>获取已启用且已审核的额度方案</p>
	 *
	 * @param quotaSchemeId
	 *       	额度方案ID
	 *
	 * @return
	 */
	public static DynamicObject queryScheme(Long quotaSchemeId){
		QFilter idFltr = new QFilter("id", "=" , quotaSchemeId);
		QFilter enableFltr = new QFilter("enable", "=" , EnableStatusEnum.ENABLE.getValue());//启用
		QFilter auditFltr = new QFilter("status", "=" , StatusEnum.AUDIT.getValue());//已审核
		// All three filters are joined with and, so an id that exists but is disabled or not
		// audited yields no scheme.
		return BusinessDataServiceHelper.loadSingleFromCache("msbd_quotascheme", new QFilter[] {idFltr.and(enableFltr).and(auditFltr)});
	}
	
	/**
	 * <p>获取额度方案下所有匹配字段</p>
	 *
	 * @param schemeId
	 *      	额度方案ID
	 *
	 * @return
	 */
	public static Set<String> queryMatchKey(Long schemeId){
		Set<String> matchKeys = new HashSet<String>();
		
		DynamicObject quotaSchemeDO = queryScheme(schemeId);
		// A missing, disabled or unaudited scheme gives an empty set, not null.
		if(quotaSchemeDO != null) {
			DynamicObjectCollection quotaSchemeEntrys = quotaSchemeDO.getDynamicObjectCollection("calsettingentity");
			if(quotaSchemeEntrys != null){
				for (int i = 0; i < quotaSchemeEntrys.size(); i++) {
					String conditionJson = quotaSchemeEntrys.get(i).getString("matchconditionjson");
					if(StringUtils.isNotEmpty(conditionJson)) {
						JSONArray conditions = JSON.parseArray(conditionJson);
						// Each element is cast to String, so the stored JSON must hold only
						// strings. Keys repeated across entries appear once in the set.
						for(Object condition: conditions){
							matchKeys.add((String)condition);
						}
					}
				}
			}
		}
		return matchKeys;
	}
	
	/**
	 * <p>根据额度方案获取所有配置明细项</p>
	 * @param quotaSchemeId：额度方案id
	 * @return 额度方案配置明细	{@link kd.mpscmm.msbd.quotamodel.common.pojo.QuotaSchemeConfigInfo}的集合。
	 */	
	public static List<QuotaSchemeConfigInfo> querySchemeEntry(Long quotaSchemeId){
		
		//查询额度方案的分录
		QFilter idFltr = new QFilter("id", "=", quotaSchemeId);
		QFilter enableFltr = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());//启用
		QFilter auditFltr = new QFilter("status", "=", StatusEnum.AUDIT.getValue());//已审核
		// The algorithm key is this class's name. Every selected field comes from the
		// calsettingentity entry, so each row of the data set is one calculation-setting entry.
		DataSet schemeEntryDS = QueryServiceHelper.queryDataSet(QuotaSchemeHelper.class.getName(), "msbd_quotascheme",
				"calsettingentity.quotasource, calsettingentity.quotamapping,calsettingentity.quotacategory, calsettingentity.quotarangejson_tag, calsettingentity.matchconditionjson, calsettingentity.quotacalrule, calsettingentity.quotacalresultjson, calsettingentity.priority",
				new QFilter[] { idFltr.and(enableFltr).and(auditFltr)}, "calsettingentity.priority");
		// Sorting by priority ascending returns entries in priority order; for example, priorities
		// 3, 1, 2 come back as 1, 2, 3.
		schemeEntryDS = schemeEntryDS.orderBy(new String[]{"calsettingentity.priority"});//按优先级排序
		
		//将额度方案返回数据拼装成List<QuotaSchemeConfigInfo>
		List<QuotaSchemeConfigInfo> schemeCfgInfo = new ArrayList<>();
		for (Row row : schemeEntryDS) {
			QuotaSchemeConfigInfo info = new QuotaSchemeConfigInfo();
			info.setQuotaSchemeID(quotaSchemeId);
			info.setQuotaSource(row.getString("calsettingentity.quotasource"));
			info.setQuotaMappingID(row.getLong("calsettingentity.quotamapping"));
			info.setQuotaCategoryID(row.getLong("calsettingentity.quotacategory"));
			// The mapping id is read as a string and parsed with Long.valueOf. The same mapping is
			// looked up twice, once for its target columns and once for its source columns.
			Map<String, String> tempTgtColMap = FieldMapHelper.getFieldMapById(Long.valueOf(row.getString("calsettingentity.quotamapping")),"target");
			info.setQuotaTgtFieldMap(tempTgtColMap);
			Map<String, String> tempSrcColMap = FieldMapHelper.getFieldMapById(Long.valueOf(row.getString("calsettingentity.quotamapping")),"source");
			info.setQuotaSrcFieldMap(tempSrcColMap);
			info.setSrcRange(row.getString("calsettingentity.quotarangejson_tag"));
			// matchconditionjson and quotacalresultjson must be JSON arrays of strings or empty.
			// getKeySet merges duplicates.
			info.setQuotaMatchKey(getKeySet(row.getString("calsettingentity.matchconditionjson")));
			info.setQuotaCalRuleID(row.getLong("calsettingentity.quotacalrule"));
			info.setQuotaResultKey(getKeySet(row.getString("calsettingentity.quotacalresultjson")));
			info.setPriority(row.getInteger("calsettingentity.priority"));
			schemeCfgInfo.add(info);
		}
		// The data set is closed only after the loop has consumed every row.
		schemeEntryDS.close();
		return schemeCfgInfo;
	}

	/**
	 * <p>将JSON字段转化为Set<String></p>
	 * @param keyJson：JSON字符串
	 * @return
	 */	
	public static Set<String> getKeySet (String keyJson) {
		// keyJson must be a JSON array of strings, or empty for no keys. Duplicate values collapse
		// into one key.
		JSONArray keyArray = JSON.parseArray(keyJson);
		Set<String> keySet = new HashSet<String>();
		// A null parse result gives an empty set rather than null.
		if (keyArray == null) {
			return keySet;
		}
		for (Object key : keyArray) {
			keySet.add((String)key);
		}
		return keySet;
	}
	
	

}
