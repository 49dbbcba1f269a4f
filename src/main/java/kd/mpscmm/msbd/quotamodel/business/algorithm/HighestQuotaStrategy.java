/*
 * Gives the whole unprocessed base quantity of one quota record detail to a single row. That row
 * has the highest quota rate in the lowest-numbered priority level present between 1 and 998. The
 * amount can be trimmed by the supplier source list. The row is stored as the only result under
 * its priority, and other levels are never considered.
 */
package kd.mpscmm.msbd.quotamodel.business.algorithm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.quotamodel.business.helper.QuotaAlgorithmHelper;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRecordDetailInfo;

public class HighestQuotaStrategy extends AbstractQuotaStrategy {
    
    private static final Log log = LogFactory.getLog(HighestQuotaStrategy.class);
    
    @Override
    public QuotaRecordDetailInfo algorithm(
            QuotaRecordDetailInfo calRecordDetailInfo, Boolean isResultAdjust, DataSet sourcelistDS) {
        BigDecimal baseRemainQty = calRecordDetailInfo.getUnprocessBaseQty();
        Long baseUnitID = calRecordDetailInfo.getBaseUnitID();
        BusinessDataServiceHelper.loadSingleFromCache("bd_measureunits", new QFilter[] { new QFilter("id", "=", baseUnitID) });
        Map<Integer, List<Map<String, Object>>> quotaQryRsltMap = calRecordDetailInfo.getQuotaQueryResultInfos();
        // 分配结果
        Map<Integer, List<Map<String, Object>>> quotaCalResultInfos = new HashMap<>(16);
        // Levels are scanned upward, and the first one present decides the outcome.
        for (int m = 1; m < 999; m++) {
            List<Map<String, Object>> quotaDefLst = quotaQryRsltMap.get(m);
            if (quotaDefLst != null) {
                List<Map<String, Object>> quotaCalResultLst = new ArrayList<>(16);
                // The maximum starts at zero, so when every rate is negative no row equals it and
                // no result is produced; rates of exactly zero can still match.
                BigDecimal maxRate = BigDecimal.ZERO;
                for (int i = 0; i < quotaDefLst.size(); i++) {
                    BigDecimal quotarate = (BigDecimal)quotaDefLst.get(i).get("quotarate");
                    if (quotarate.compareTo(maxRate) > 0) {
                        maxRate = quotarate;
                    }
                }
                // Ties go to the first row in list order. Example: rates 40, 60, 60 give a maximum
                // of 60, and the second row receives everything.
                for (int j = 0; j < quotaDefLst.size(); j++) {
                    if (((BigDecimal)quotaDefLst.get(j).get("quotarate")).compareTo(maxRate) == 0) {
                        Map<String, Object> quotaCalResultMap = quotaDefLst.get(j);
                        // The definition row is written in place and becomes the result row;
                        // quotaedBaseQty is the full remaining amount.
                        quotaCalResultMap.put("quotaedBaseQty", baseRemainQty);
                        BigDecimal srcAdjustBaseQty = BigDecimal.ZERO;
                        BigDecimal maxBaseQty = BigDecimal.ZERO;
                        BigDecimal minBaseQty = BigDecimal.ZERO;
                        BigDecimal packageBatchQty = BigDecimal.ZERO;
                        if (isResultAdjust) {// 基于供应商来源清单计算结束分配数量
                            Long supplierId = (Long)quotaCalResultMap.get("supplier");
                            Long orgId = (Long)quotaCalResultMap.get("org");
                            Long materialId = (Long)quotaCalResultMap.get("material");

                            Map<String, BigDecimal> sourceListRst =
                                QuotaAlgorithmHelper.getQuotaedQtyBySourceList(supplierId, orgId, materialId, baseRemainQty,
                                    calRecordDetailInfo.getQuotaDate(), materialId, sourcelistDS);
                            srcAdjustBaseQty = sourceListRst.get("srcAdjustBaseQty");
                            maxBaseQty = sourceListRst.get("maxBaseQty");
                            minBaseQty = sourceListRst.get("minBaseQty");
                            packageBatchQty = sourceListRst.get("packageBaseQty");
                        } else {
                            srcAdjustBaseQty = baseRemainQty;
                        }
                        StringBuilder qtyStr = new StringBuilder();
                        qtyStr.append(quotaDefLst.get(j).get("supplier")).append(" : ").append(baseRemainQty).append(" : ")
                            .append(srcAdjustBaseQty).append(" ； ");
                        log.info("Quota,HighestQuotaStrategyResult，rsltKey : quotaedBaseQty : srcAdjustBaseQty = {} ",
                            qtyStr.toString());
                        // Unlike the other two strategies, the row is kept whatever the adjusted
                        // amount is, including zero, negative or null.
                        quotaCalResultMap.put("srcAdjustBaseQty", srcAdjustBaseQty);
                        quotaCalResultMap.put("maxBaseQty", maxBaseQty);
                        quotaCalResultMap.put("minBaseQty", minBaseQty);
                        quotaCalResultMap.put("packageBaseQty", packageBatchQty);
                        quotaCalResultLst.add(quotaCalResultMap);
                        quotaCalResultInfos.put(m, quotaCalResultLst);
                        calRecordDetailInfo.setQuotaCalculateResultInfos(quotaCalResultInfos);
                        // Returning here ends the method after one row, so at most one result
                        // exists.
                        return calRecordDetailInfo;
                    }
                }
                // 首个存在的优先级内没有匹配行时，直接结束分配
                calRecordDetailInfo.setQuotaCalculateResultInfos(quotaCalResultInfos);
                return calRecordDetailInfo;
            }
        }
        // Reached only when no priority from 1 to 998 is present; the record then gets an empty
        // result map.
        calRecordDetailInfo.setQuotaCalculateResultInfos(quotaCalResultInfos);
        return calRecordDetailInfo;
    }
}
