/*
 * Builds, for a set of quota category records, the dimension settings each category needs: which
 * fields are matched on, which are returned as results, and which fields hold the valid and
 * invalid dates. It first gathers the source entity numbers of all categories and fetches their
 * field mappings in one FieldMapHelper call. Then, for each category that has a mapping, it parses
 * the stored JSON dimension lists and derives trimmed copies through the two private helpers. The
 * mapping decides what is trimmed: rate and priority fields from the condition list, and
 * additionally both date fields from the result list.
 */
package kd.mpscmm.msbd.quotamodel.business.helper;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.business.helper.FieldMapHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * @description: 额度类别逻辑处理类
 */
public class QuotaCategoryHelper {
	/**
	 * 根据额度类别获取多个对应额度来源字段维度
	 * @param quotaCategorys
	 * @return
	 */
	public static Map<Long, Map<String, Object>> getQuotaDimension(Set<DynamicObject> quotaCategorys){
		/*
		 * key:额度类别
		 * value:生效日期、失效日期、匹配维度、结果维度
		 * returnDimension的structure
		 * R1 : {
		 * 			condimensionallname : "用户.抬头,用户.组织"
		 * 			conditiondimensionall : ["useobject.person","useobject.organization"]
		 * 			conditiondimension : ["useobject.person","useobject.organization"]
		 * 			invaliddate : "expirationdate"
		 * 			resultdimensionall : ["useobject.person","useobject.organization","expirationdate","priority"]
		 * 			resultdimension : ["expirationdate"]
		 * 			rsltdimensionallname : "用户.抬头,用户.组织,失效日期,优先级"
		 * 			validdate : "effectivedate"
		 * 		}
		 * R2 : {...}
		 */
		Map<Long,Map<String, Object>> returnDimension = new HashMap<>(8);
		// Collecting numbers into a set means categories sharing a source entity need only one
		// mapping lookup.
		Set<String> srcEntitys = new HashSet<>(8);
		for (DynamicObject quotaCategory : quotaCategorys) {
			if(!CommonUtils.isNull(quotaCategory.getDynamicObject("quotasrcentity"))){
				//基础数据实体
				srcEntitys.add(quotaCategory.getDynamicObject("quotasrcentity").getString("number"));//获取基础数据编码
			}
		}

		//key:基础数据编码
		//value:字段映射信息
		Map<String, Map<String, String>> quotaFieldMap = FieldMapHelper.getFieldMapBySrcEntitys(srcEntitys);
		if(CommonUtils.isNull(quotaFieldMap)){
			// When CommonUtils.isNull rejects the mapping result, the whole method returns null
			// instead of a map, so callers must handle null as well as an empty map.
			return null;
		}

		for (DynamicObject quotaCategory : quotaCategorys) {
			//每条额度类别信息
			DynamicObject srcEntity = quotaCategory.getDynamicObject("quotasrcentity");
			Map<String, String> fldMap = new HashMap<>(8);
			if (!CommonUtils.isNull(srcEntity)){
				fldMap = quotaFieldMap.get(srcEntity.getString("number"));
			}

			// Categories without a source entity, or whose entity has no field mapping, get no
			// entry in the result map at all.
			if(CommonUtils.isNull(srcEntity) || CommonUtils.isNull(fldMap) || fldMap.size() == 0){
				continue;
			}else{
				//匹配维度
				String conDimensionAllJson = quotaCategory.getString("condimensionjson");
				// The full condition list is parsed on its own. getConditionDimensionFields parses
				// the same JSON again, so removing fields there leaves this full list intact.
				List<String> conDimensionAllFlds = (List<String>) JSON.parseObject(conDimensionAllJson, List.class);
				List<String> condDimension = getConditionDimensionFields(quotaCategory,fldMap);
				String condimensionallName = quotaCategory.getString("condimension");

				//结果维度
				String resultDimensionAllJson = quotaCategory.getString("resultdimensionjson");
				List<String> rsltDimensionAllFlds = (List<String>) JSON.parseObject(resultDimensionAllJson, List.class);
				List<String> resultDimension = getResultDimensionFields(quotaCategory,fldMap);
				String rsltDimensionAllName = quotaCategory.getString("resultdimension");

				// The primary key is cast to Long, and categories with the same id share one entry
				// in the result.
				Long quotaCategoryId = (Long) quotaCategory.getPkValue();

				if(CommonUtils.isNull(returnDimension.get(quotaCategoryId))){
					//在返回Map里将额度类别对应的多个额度来源字段维度组合到一起
					Map<String, Object> dimensionMap = new HashMap<>(8);
					dimensionMap.put("conditiondimensionall",conDimensionAllFlds);
					dimensionMap.put("conditiondimension",condDimension);
					dimensionMap.put("condimensionallname",condimensionallName);
					dimensionMap.put("resultdimensionall",rsltDimensionAllFlds);
					dimensionMap.put("resultdimension",resultDimension);
					dimensionMap.put("rsltdimensionallname",rsltDimensionAllName);
					dimensionMap.put("validdate",fldMap.get("validdate"));
					dimensionMap.put("invaliddate",fldMap.get("invaliddate"));
					returnDimension.put(quotaCategoryId, dimensionMap);
				}else{
					// For a repeated category id, the later category's values overwrite every key
					// of the existing map, so the last one in set iteration order wins.
					returnDimension.get(quotaCategoryId).put("conditiondimensionall",conDimensionAllFlds);
					returnDimension.get(quotaCategoryId).put("conditiondimension",condDimension);
					returnDimension.get(quotaCategoryId).put("condimensionallname",condimensionallName);
					returnDimension.get(quotaCategoryId).put("resultdimensionall",rsltDimensionAllFlds);
					returnDimension.get(quotaCategoryId).put("resultdimension",resultDimension);
					returnDimension.get(quotaCategoryId).put("rsltdimensionallname",rsltDimensionAllName);
					returnDimension.get(quotaCategoryId).put("validdate",fldMap.get("validdate"));
					returnDimension.get(quotaCategoryId).put("invaliddate",fldMap.get("invaliddate"));
				}
			}
		}
		return returnDimension;
	}

	/**
	 * 获取匹配维度(额度比率、优先级字段不作为匹配)，对应额度来源字段
	 * 返回对应基础数据字段列表
	 * @param quotaCategory
	 * @param quotaFieldMap
	 */
	private static List<String> getConditionDimensionFields(DynamicObject quotaCategory,Map<String, String> quotaFieldMap){
		// Example: with condimensionjson ["useobject.person","quotarate","priority"] and a mapping
		// whose quotarate and priority entries name those same fields, the result is
		// ["useobject.person"].
		String conDimensionJson = quotaCategory.getString("condimensionjson");
		List<String> dimensionFields = (List<String>) JSON.parseObject(conDimensionJson, List.class);
		if(!CommonUtils.isNull(quotaFieldMap)){//有字段映射时
			// List.remove(Object) drops only the first occurrence of the field name, so a field
			// listed twice keeps one copy.
			dimensionFields.remove(quotaFieldMap.get("quotarate"));//削减额度比率字段
			dimensionFields.remove(quotaFieldMap.get("priority"));//削减优先级字段
		}

		return dimensionFields;
	}

	/**
	 * 获取结果维度(生效日期、失效日期、额度比率、优先级不作为结果维度)，对应额度来源字段
	 * 返回对应基础数据字段列表
	 * @param quotaCategory
	 * @param quotaFieldMap
	 */
	private static List<String> getResultDimensionFields(DynamicObject quotaCategory,Map<String, String> quotaFieldMap){
		String resultDimensionJson = quotaCategory.getString("resultdimensionjson");
		List<String> dimensionFields = (List<String>) JSON.parseObject(resultDimensionJson, List.class);
		if(!CommonUtils.isNull(quotaFieldMap)){//有字段映射时
			// Result dimensions also lose both date fields; those are reported separately as
			// validdate and invaliddate in the map built by getQuotaDimension.
			dimensionFields.remove(quotaFieldMap.get("validdate")); //削减生效时间字段
			dimensionFields.remove(quotaFieldMap.get("invaliddate")); //削减失效时间字段
			dimensionFields.remove(quotaFieldMap.get("quotarate"));//削减额度比率字段
			dimensionFields.remove(quotaFieldMap.get("priority"));//削减优先级字段
		}
		return dimensionFields;
	}

}
