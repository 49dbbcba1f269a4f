/*
 * Exposes the quota query and quota calculation services through plain maps, so callers pass and
 * receive Map<String, Object> instead of the pojo types. Both public methods follow one path. They
 * copy quotaSchemeID and dataInfos into a QuotaCalInParam and run QuotaService.checkParam in the
 * matching mode. They call the service only if that check succeeds, then flatten the resulting
 * QuotaRecordInfo and each of its detail records into nested maps. The two methods differ only in
 * the check mode, the service called and the per-detail result key. No state is shared between
 * calls.
 */
package kd.mpscmm.msbd.quotamodel.business.helper;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.quotamodel.business.service.QuotaService;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaCalInParam;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRecordDetailInfo;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRecordInfo;

/**
 * @description: 额度计算帮助类
 */
public class QuotaCalHelper {
	private static final Log log = LogFactory.getLog(QuotaCalHelper.class);

	/**日期时间格式化模板*/
	public static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/**
	 * <p>调用额度查询服务</p>
	 *
	 * @param queryMap
	 *    <pre>
	 *    queryMap
	 *			{@link kd.mpscmm.msbd.quotamodel.common.pojo.QuotaCalInParam}
	 *  </pre>
	 */
	public static Map<String, Object> getQuota(Map<String, Object> queryMap){
		//将输入参数从Map转化为对象
		QuotaCalInParam queryInfo = new QuotaCalInParam();
		// The cast requires quotaSchemeID to be a Long or absent; an Integer such as 1001 placed
		// in the map throws ClassCastException here.
		queryInfo.setQuotaSchemeID((Long) queryMap.get("quotaSchemeID"));
		// Unchecked cast: only the top-level object must be a Map or null, and the element types
		// inside dataInfos are not verified at this point.
		Map<String, Map<String, Object>> data = (Map<String, Map<String, Object>>)queryMap.get("dataInfos");
		queryInfo.setDataInfos(data);

		//输入参数校验，通过后执行查询
		QuotaRecordInfo quotaRecord = QuotaService.checkParam(queryInfo, "query");
		// When the check fails, quotaRecord stays the check's own result, so its success flag and
		// detail message are what the caller receives and quotaQuery is never run.
		if(quotaRecord.getSuccess()){
			quotaRecord = QuotaService.quotaQuery(queryInfo);
		}

		//将返回结果从对象转化为Map
		Map<String, Object> queryResult = new HashMap<>(16);
		queryResult.put("success", quotaRecord.getSuccess());
		queryResult.put("detail", quotaRecord.getDetail());

		List<Map<String, Object>> recordDetailsLst = new ArrayList<>(16);
		// A null detail list yields an empty quotaRecordDetails list rather than a missing key, so
		// the returned map holds that key on every path.
		if (quotaRecord.getQuotaRecordDetails() != null) {
			for (QuotaRecordDetailInfo detailInfo : quotaRecord.getQuotaRecordDetails()) {
				Map<String, Object> detailMap = new HashMap<>(16);
				detailMap.put("dataKey", detailInfo.getDataKey());
				detailMap.put("quotaSource", detailInfo.getQuotaSource());
				detailMap.put("quotaMappingID", detailInfo.getQuotaMappingID());
				detailMap.put("matchKey", detailInfo.getMatchKey());
				detailMap.put("quotaCalRuleID", detailInfo.getQuotaCalRuleID());
				detailMap.put("algorithmID", detailInfo.getAlgorithmID());
				// Query results go under quotaQueryResultInfos, while the calculate path below
				// uses quotaCalculateResultInfos; callers must read the key that matches the
				// method they called.
				detailMap.put("quotaQueryResultInfos", detailInfo.getQuotaQueryResultInfos());
				detailMap.put("dataSuccess", detailInfo.getDataSuccess());
				detailMap.put("recordDetail", detailInfo.getRecordDetail());
				recordDetailsLst.add(detailMap);
			}
		}

		queryResult.put("quotaRecordDetails", recordDetailsLst);

		return queryResult;
	}
	
	/**
	 * <p>调用额度计算服务</p>
	 *
	 * @param calMap
	 *    <pre>
	 *    calMap
	 *			{@link kd.mpscmm.msbd.quotamodel.common.pojo.QuotaCalInParam}
	 *  </pre>
	 */
	public static Map<String, Object> getQuotaResult(Map<String, Object> calMap){
		//将输入参数从Map转化为对象
		QuotaCalInParam queryInfo = new QuotaCalInParam();
		queryInfo.setQuotaSchemeID((Long) calMap.get("quotaSchemeID"));
		Map<String, Map<String, Object>> data = (Map<String, Map<String, Object>>)calMap.get("dataInfos");
		queryInfo.setDataInfos(data);

		//输入参数校验，通过后执行计算
		QuotaRecordInfo quotaCalRecord = QuotaService.checkParam(queryInfo, "cal");
		// Same gate as the query path but in "cal" mode: quotaCal runs only after checkParam
		// succeeds.
		if (quotaCalRecord.getSuccess()) {
			quotaCalRecord = QuotaService.quotaCal(queryInfo);
		}

		//将返回结果从对象转化为Map
		Map<String, Object> quotaResult = new HashMap<>(16);
		quotaResult.put("success", quotaCalRecord.getSuccess());
		quotaResult.put("detail", quotaCalRecord.getDetail());

		List<Map<String, Object>> recordDetailsLst = new ArrayList<>(16);
		if (quotaCalRecord.getQuotaRecordDetails() != null) {
			for (QuotaRecordDetailInfo detailInfo : quotaCalRecord.getQuotaRecordDetails()) {
				Map<String, Object> detailMap = new HashMap<>(16);
				detailMap.put("dataKey", detailInfo.getDataKey());
				detailMap.put("quotaSource", detailInfo.getQuotaSource());
				detailMap.put("quotaMappingID", detailInfo.getQuotaMappingID());
				detailMap.put("matchKey", detailInfo.getMatchKey());
				detailMap.put("quotaCalRuleID", detailInfo.getQuotaCalRuleID());
				detailMap.put("algorithmID", detailInfo.getAlgorithmID());
				detailMap.put("quotaCalculateResultInfos", detailInfo.getQuotaCalculateResultInfos());
				detailMap.put("dataSuccess", detailInfo.getDataSuccess());
				detailMap.put("recordDetail", detailInfo.getRecordDetail());
				recordDetailsLst.add(detailMap);
			}
		}
		quotaResult.put("quotaRecordDetails", recordDetailsLst);

		return quotaResult;

	}

		
}
