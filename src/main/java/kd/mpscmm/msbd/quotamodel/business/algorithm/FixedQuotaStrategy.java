/*
 * Splits the unprocessed base quantity of one quota record detail over priority levels 1 to 998 in
 * ascending order. Within a level, the remaining quantity is divided among the rows by their quota
 * rates. Each share can be trimmed by the supplier source list, and what a level actually allots
 * is subtracted before the next level runs, so later levels only receive what earlier ones did not
 * take. Results are stored per level on the record detail.
 */
package kd.mpscmm.msbd.quotamodel.business.algorithm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;
import kd.mpscmm.msbd.quotamodel.business.helper.QuotaAlgorithmHelper;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRecordDetailInfo;

public class FixedQuotaStrategy extends AbstractQuotaStrategy {
    
    private static final Log log = LogFactory.getLog(FixedQuotaStrategy.class);
    
    @Override
    public QuotaRecordDetailInfo algorithm(
            QuotaRecordDetailInfo calRecordDetailInfo, Boolean isResultAdjust, DataSet sourcelistDS) {
        BigDecimal baseRemainQty = calRecordDetailInfo.getUnprocessBaseQty();
        Long baseUnitID = calRecordDetailInfo.getBaseUnitID();
        // The base unit supplies the rounding precision and rounding mode used for every
        // rate-based share.
        DynamicObject baseUnit =
                BusinessDataServiceHelper.loadSingleFromCache("bd_measureunits", new QFilter[] {new QFilter("id", "=", baseUnitID)});
        BigDecimal sumbasequotaQty = BigDecimal.ZERO;
        Map<Integer, List<Map<String, Object>>> quotaQryRsltMap = calRecordDetailInfo.getQuotaQueryResultInfos();
        // 分配结果
        Map<Integer, List<Map<String, Object>>> quotaCalResultInfos = new HashMap<>(16);
        // Only integer priorities from 1 to 998 are read; keys outside that range are ignored and
        // gaps are skipped.
        for (int m = 1; m < 999; m++) {
            List<Map<String, Object>> quotaDefLst = quotaQryRsltMap.get(m);
            if (quotaDefLst != null) {
                // 剩余待分配基本数量
                baseRemainQty = baseRemainQty.subtract(sumbasequotaQty);
                sumbasequotaQty = BigDecimal.ZERO;
                // Stops before processing any further level once nothing remains.
                if (baseRemainQty.compareTo(BigDecimal.ZERO) <= 0) {
                    break;
                }
                List<Map<String, Object>> quotaCalResultLst = new ArrayList<>(16);
                for (int i = 0; i < quotaDefLst.size(); i++) {
                    Map<String, Object> rowObj = quotaDefLst.get(i);
                    BigDecimal allotBaseQty = BigDecimal.ZERO;
                    // The last row's rate is ignored; it takes whatever this level's earlier rows
                    // did not actually receive after adjustment, which also absorbs rounding.
                    // Example: 100 with rates 30, 50, 20 gives 30, 50 and 100 - 80 = 20. If
                    // adjustment cuts the first share to 25, the last row gets 25.
                    if (i == quotaDefLst.size() - 1) {
                        // 如果是最后一个，为剩余待分配数量减去已分配数量
                        allotBaseQty = baseRemainQty.subtract(sumbasequotaQty);
                    } else {
                        // 不是最后一个，为剩余待分配数量 * 百分比
                        allotBaseQty = baseRemainQty.multiply((BigDecimal) rowObj.get("quotarate")).divide(new BigDecimal(100),
                                BillQuantityHelper.getPrecision(baseUnit), BillQuantityHelper.getPrecisionType(baseUnit));
                    }
                    // The query row itself is reused as the result row, so its map gains the
                    // computed fields in place.
                    Map<String, Object> quotaCalResultMap = rowObj;
                    quotaCalResultMap.put("quotaedBaseQty", allotBaseQty);
                    BigDecimal srcAdjustBaseQty = BigDecimal.ZERO;
                    BigDecimal maxBaseQty = BigDecimal.ZERO;
                    BigDecimal minBaseQty = BigDecimal.ZERO;
                    BigDecimal packageBatchQty = BigDecimal.ZERO;
                    if (isResultAdjust) {// 基于供应商来源清单计算结束分配数量
                        Long supplierId = (Long) rowObj.get("supplier");
                        Long orgId = (Long) rowObj.get("org");
                        Long materialId = (Long) rowObj.get("material");

                        Map<String, BigDecimal> sourceListRst = QuotaAlgorithmHelper.getQuotaedQtyBySourceList(supplierId, orgId, materialId,
                                allotBaseQty, calRecordDetailInfo.getQuotaDate(), materialId, sourcelistDS);
                        srcAdjustBaseQty = sourceListRst.get("srcAdjustBaseQty");
                        maxBaseQty = sourceListRst.get("maxBaseQty");
                        minBaseQty = sourceListRst.get("minBaseQty");
                        packageBatchQty = sourceListRst.get("packageBaseQty");
                    } else {
                        srcAdjustBaseQty = allotBaseQty;
                    }
                    StringBuilder qtyStr = new StringBuilder();
                    qtyStr.append(quotaDefLst.get(i).get("supplier")).append(" : ").append(baseRemainQty).append(" : ")
                            .append(srcAdjustBaseQty).append(" ； ");
                    log.info("Quota,FixedQuotaStrategyResult，rsltKey : quotaedBaseQty : srcAdjustBaseQty = {} ", qtyStr.toString());

                    // Null or positive adjusted amounts are kept, but only non-null ones count
                    // towards this level's total. Rows with zero or negative amounts are left out
                    // of the results, though they still carry quotaedBaseQty.
                    if (srcAdjustBaseQty == null || srcAdjustBaseQty.compareTo(BigDecimal.ZERO) > 0) {
                        if (srcAdjustBaseQty != null) {
                            sumbasequotaQty = sumbasequotaQty.add(srcAdjustBaseQty);
                        }
                        quotaCalResultMap.put("srcAdjustBaseQty", srcAdjustBaseQty);
                        quotaCalResultMap.put("maxBaseQty", maxBaseQty);
                        quotaCalResultMap.put("minBaseQty", minBaseQty);
                        quotaCalResultMap.put("packageBaseQty", packageBatchQty);
                        quotaCalResultLst.add(quotaCalResultMap);
                    }
                }
                // A level is stored even when all of its rows were dropped, giving an empty list
                // for that priority.
                quotaCalResultInfos.put(m, quotaCalResultLst);
            }
        }
        calRecordDetailInfo.setQuotaCalculateResultInfos(quotaCalResultInfos);
        return calRecordDetailInfo;
    }
}
