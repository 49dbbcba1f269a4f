/*
 * Allocates the unprocessed base quantity of one quota record detail across suppliers. Suppliers
 * are taken in the order of a rate list built from historical plus current-batch allotted
 * quantities. Each rate entry is matched to a definition row by its joined key, and that row is
 * offered the whole remaining quantity, optionally trimmed by the supplier source list. The loop
 * stops once nothing remains. Kept rows are collected per priority into the record's calculation
 * results, and each allotted amount is added to the record's current-batch map, so repeated calls
 * on the same record build on earlier ones.
 */
package kd.mpscmm.msbd.quotamodel.business.algorithm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.quotamodel.business.helper.QuotaAlgorithmHelper;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRateDTO;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRecordDetailInfo;

public class DynamicQuotaStrategy extends AbstractQuotaStrategy {
    
    private static final Log log = LogFactory.getLog(DynamicQuotaStrategy.class);
    
    /**
     * Without result adjustment, the first matched entry receives everything, so only one row is
     * produced. With adjustment, each row gets what the source list allows and the rest flows to
     * the next entry. Example: with 100 to allot and the source list capping the first supplier at
     * 60, the next entry is offered 40.
     */
    @Override
    public QuotaRecordDetailInfo algorithm(
            QuotaRecordDetailInfo calRecordDetailInfo, Boolean isResultAdjust, DataSet sourcelistDS) {
        // Reduced by every non-null adjusted amount that is kept; the outer loop ends as soon as
        // it is zero or below.
        BigDecimal baseRemainQty = calRecordDetailInfo.getUnprocessBaseQty();
        BigDecimal sumbasequotaQty = BigDecimal.ZERO;
        Long calRuleID = calRecordDetailInfo.getQuotaCalRuleID();
        // 基于查询引擎查询到的分配记录信息：全局有序列表，按优先级存，优先级下再是 list 表
        Map<Integer, List<Map<String, Object>>> quotaDefMap = calRecordDetailInfo.getQuotaQueryResultInfos();
        // 分配结果
        Map<Integer, List<Map<String, Object>>> quotaCalResultInfos = new HashMap<>(16);
        if (quotaDefMap != null) {
            log.info("Quota,defMap，即QuotaQueryResultInfos：" + quotaDefMap.toString());
            // 累加历史单据+当前单据分配数量
            Map<String, BigDecimal> allSupplierQtyMap =
                    QuotaAlgorithmHelper.getHistoryBillBaseQty(calRuleID, calRecordDetailInfo);
            log.info("Quota,historyData：{}", allSupplierQtyMap);

            // Non-empty supplier base quantities take precedence. The current-batch map is merged
            // only when they are null or empty, never both.
            Map<String, BigDecimal> supplierBaseQty = calRecordDetailInfo.getSupplierBaseQty();
            if (supplierBaseQty != null && supplierBaseQty.size() > 0) {
                allSupplierQtyMap = mergeCurrentAllotQty(allSupplierQtyMap, supplierBaseQty);
            } else {
                Map<String, BigDecimal> currentBatchSupplierQty = calRecordDetailInfo.getCurrentBatchQuotaQty();
                if (currentBatchSupplierQty != null) {
                    allSupplierQtyMap = mergeCurrentAllotQty(allSupplierQtyMap, currentBatchSupplierQty);
                    log.info("Quota,currentBatchQty：{}", currentBatchSupplierQty);
                }
            }

            // 根据比例排序
            List<QuotaRateDTO> sortRateDTO =
                    QuotaAlgorithmHelper.getHistoryRate(allSupplierQtyMap, quotaDefMap, calRecordDetailInfo.getQuotaResultKey());
            //记录供应商分配比例
            StringBuilder qrStr = new StringBuilder();
            for (QuotaRateDTO qrdto : sortRateDTO) {
                qrStr.append(qrdto.getPriority()).append(" : ").append(qrdto.getRsltKey()).append(" : ")
                        .append(qrdto.getSurplusRate()).append(" ; ");
            }
            log.info("Quota,datakey={},DynamicQuotaStrategy，sortRateDTO：priority : rsltKey : surplusRate = {}",
                    calRecordDetailInfo.getDataKey(), qrStr.toString());

            if (sortRateDTO.size() > 0) {
                // The remaining quantity is checked before each entry, so entries after it is used
                // up are not visited at all.
                for (int i = 0; i < sortRateDTO.size() && baseRemainQty.compareTo(BigDecimal.ZERO) > 0; i++) {
                    String rsltKey = sortRateDTO.get(i).getRsltKey();
                    int priority = sortRateDTO.get(i).getPriority();
                    // The entry's priority selects which definition list is searched for a row
                    // with the same key.
                    List<Map<String, Object>> quotaDefLst = quotaDefMap.get(priority);

                    for (int j = 0; j < quotaDefLst.size(); j++) {
                        StringBuilder defsb = new StringBuilder();
                        // Builds the row's key by joining the values of the result keys with "$$",
                        // skipping the two date keys, in the set's iteration order, so it can be
                        // compared with the rate entry's key. Example: keys supplier and material
                        // with values 11 and 22 give "11$$22".
                        Set<String> quotaRsltKey = calRecordDetailInfo.getQuotaResultKey();
                        for (String keyStr : quotaRsltKey) {
                            if ("validdate".equalsIgnoreCase(keyStr) || "invaliddate".equalsIgnoreCase(keyStr)) {
                                continue;
                            }
                            // An empty builder marks the first value, so no separator is put
                            // before it.
                            if ("".equals(defsb.toString())) {
                                defsb.append(quotaDefLst.get(j).get(keyStr));
                            } else {
                                defsb.append("$$").append(quotaDefLst.get(j).get(keyStr));
                            }
                        }
                        String defStr = defsb.toString();
                        if (rsltKey != null && defStr != null && defStr.equals(rsltKey)) {
                            Map<String, Object> quotaCalResultMap = quotaDefLst.get(j);
                            // The query row map is written in place, so the definition row itself
                            // carries the result fields afterwards; quotaedBaseQty is the whole
                            // amount offered to this supplier.
                            quotaCalResultMap.put("quotaedBaseQty", baseRemainQty);
                            BigDecimal srcAdjustBaseQty = BigDecimal.ZERO;
                            BigDecimal maxBaseQty = BigDecimal.ZERO;
                            BigDecimal minBaseQty = BigDecimal.ZERO;
                            BigDecimal packageBatchQty = BigDecimal.ZERO;
                            // The source list yields the adjusted amount plus the max, min and
                            // package quantities. The material id fills two argument positions.
                            // The flag is unboxed here, so it must not be null.
                            if (isResultAdjust) {// 基于供应商来源清单计算结束分配数量
                                Long supplierId = (Long) quotaDefLst.get(j).get("supplier");
                                Long orgId = (Long) quotaDefLst.get(j).get("org");
                                Long materialId = (Long) quotaDefLst.get(j).get("material");

                                Map<String, BigDecimal> sourceListRst =
                                        QuotaAlgorithmHelper.getQuotaedQtyBySourceList(supplierId, orgId, materialId,
                                                baseRemainQty, calRecordDetailInfo.getQuotaDate(), materialId,
                                                sourcelistDS);
                                srcAdjustBaseQty = sourceListRst.get("srcAdjustBaseQty");
                                maxBaseQty = sourceListRst.get("maxBaseQty");
                                minBaseQty = sourceListRst.get("minBaseQty");
                                packageBatchQty = sourceListRst.get("packageBaseQty");
                            } else {
                                // Without adjustment the supplier takes all that remains, which
                                // ends the outer loop after this entry.
                                srcAdjustBaseQty = baseRemainQty;
                            }
                            StringBuilder qtyStr = new StringBuilder();
                            qtyStr.append(quotaDefLst.get(j).get("supplier")).append(" : ").append(baseRemainQty)
                                    .append(" : ").append(srcAdjustBaseQty).append(" ； ");
                            log.info("Quota,DynamicQuotaStrategyResult,rsltKey : quotaedBaseQty : srcAdjustBaseQty = {} ",
                                    qtyStr.toString());

                            // A null adjusted amount still records the row but leaves the
                            // remaining quantity unchanged. A zero or negative amount drops the
                            // row, though the search for this entry still stops at the break
                            // below.
                            if (srcAdjustBaseQty == null || srcAdjustBaseQty.compareTo(BigDecimal.ZERO) > 0) {
                                if (srcAdjustBaseQty != null) {
                                    baseRemainQty = baseRemainQty.subtract(srcAdjustBaseQty);
                                    sumbasequotaQty = sumbasequotaQty.add(srcAdjustBaseQty);
                                }
                                quotaCalResultMap.put("srcAdjustBaseQty", srcAdjustBaseQty);
                                quotaCalResultMap.put("maxBaseQty", maxBaseQty);
                                quotaCalResultMap.put("minBaseQty", minBaseQty);
                                quotaCalResultMap.put("packageBaseQty", packageBatchQty);

                                // Records the amount per result key on the record detail; an
                                // existing value is added to, with a null amount counted as zero.
                                // Example: 30 stored and 20 allotted gives 50.
                                if (calRecordDetailInfo.getCurrentBatchQuotaQty() == null) {
                                    Map<String, BigDecimal> quotaedQtyMap = new HashMap<>(16);
                                    quotaedQtyMap.put(rsltKey, srcAdjustBaseQty);
                                    calRecordDetailInfo.setCurrentBatchQuotaQty(quotaedQtyMap);
                                } else {
                                    if (calRecordDetailInfo.getCurrentBatchQuotaQty().get(rsltKey) != null) {
                                        BigDecimal currentBatchQuotaQty =
                                                calRecordDetailInfo.getCurrentBatchQuotaQty().get(rsltKey)
                                                        .add(srcAdjustBaseQty == null ? BigDecimal.ZERO : srcAdjustBaseQty);
                                        calRecordDetailInfo.getCurrentBatchQuotaQty().put(rsltKey, currentBatchQuotaQty);
                                    } else {
                                        calRecordDetailInfo.getCurrentBatchQuotaQty().put(rsltKey, srcAdjustBaseQty);
                                    }
                                }
                                // Results are grouped by priority, so several rate entries with
                                // the same priority append to one list.
                                if (quotaCalResultInfos.get(priority) == null) {
                                    List<Map<String, Object>> quotaCalResultLst = new ArrayList<>(16);
                                    quotaCalResultLst.add(quotaCalResultMap);
                                    quotaCalResultInfos.put(priority, quotaCalResultLst);
                                } else {
                                    quotaCalResultInfos.get(priority).add(quotaCalResultMap);
                                }
                            }
                            // Only the first row whose key matches is used for each rate entry.
                            break;
                        }
                    }
                }
            }
        } else {
            log.info("Quota,defmap，即QuotaQueryResultInfos为空！");
        }
        // The record's results are replaced by this call's map even when the query results were
        // null or nothing matched.
        calRecordDetailInfo.setQuotaCalculateResultInfos(quotaCalResultInfos);
        return calRecordDetailInfo;
    }

    /**
     * 得到本次所有供应商+累计已经分配数量
     * 场景1:没有历史分配数的时候，就沿用当前分配的数量
     * 场景2:有一个或多个供应商不在历史分配数的时候，那么将这几个供应商的数量累加到DB历史的数据中；
     * 而DB中的历史数据中这几个供应商不存在保持原样
     * 场景3：一个都不在的情况，也同场景2
     *
     * @param allSupplierAndQtyMap 从DB中取得的历史分配数
     * @param currentBatchQuotaQty 本次分配的数量
     * @return Map<String, BigDecimal>
     */
    private Map<String, BigDecimal> mergeCurrentAllotQty(Map<String, BigDecimal> allSupplierAndQtyMap,
            Map<String, BigDecimal> currentBatchQuotaQty) {
        // Returns the current map itself, not a copy.
        if (allSupplierAndQtyMap == null) {
            // 场景1:没有历史分配数的时候，就沿用当前分配的数量
            return currentBatchQuotaQty;
        }
        // A non-empty history map is updated in place and returned. Example: history {A:10, B:5}
        // merged with current {A:3, C:7} gives {A:13, B:5, C:7}.
        if (allSupplierAndQtyMap != null && !allSupplierAndQtyMap.isEmpty()) {
            // 历史数据有值且有可以合并的，就相加，有新增的就直接加入这一组历史数据中
            for (Map.Entry<String, BigDecimal> entry : currentBatchQuotaQty.entrySet()) {
                BigDecimal allotQtyDB = allSupplierAndQtyMap.get(entry.getKey());
                BigDecimal currentAllotQty = currentBatchQuotaQty.get(entry.getKey());
                if (allotQtyDB == null) {
                    // 场景2：有新增的就直接加入
                    allSupplierAndQtyMap.put(entry.getKey(), currentAllotQty);
                } else {
                    // A null current amount keeps the stored history value instead of adding.
                    allSupplierAndQtyMap.put(entry.getKey(),
                            currentAllotQty == null ? allotQtyDB : allotQtyDB.add(currentAllotQty));
                }
            }
        } else {
            // An empty history map is not modified; a new map filled with the current entries is
            // returned instead.
            allSupplierAndQtyMap = new HashMap<>(10);
            allSupplierAndQtyMap.putAll(currentBatchQuotaQty);
        }
        return allSupplierAndQtyMap;
    }
}
