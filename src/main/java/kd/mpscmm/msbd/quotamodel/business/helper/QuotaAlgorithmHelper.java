/*
 * Computes quota inputs for supplier allocation from source lists and from historical reference
 * documents. getQuotaedQtyBySourceList finds the enabled, audited source list entry valid on a
 * date for a supplier, org and material master, and clamps a requested base quantity to that
 * entry's minimum, maximum and pack size. getHistoryBillBaseQty queries the reference entities
 * configured on a calculation rule and sums base quantity per combination of quota result values.
 * getHistoryRate takes that map and, for each quota definition row, subtracts the row's historical
 * share in percent from its target rate, returning the rows sorted by QuotaRateDTO. Both history
 * methods key quantities by result values joined with $$ in the iteration order of the result key
 * set, so they only line up when given the same set.
 */
package kd.mpscmm.msbd.quotamodel.business.helper;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.helper.FieldMapHelper;
import kd.mpscmm.msbd.common.enums.BillStatusEnum;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRateDTO;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRecordDetailInfo;

/**
 * 分配方案数据查询辅助类
 *
 */
public class QuotaAlgorithmHelper {

    private static final Log log = LogFactory.getLog(QuotaAlgorithmHelper.class);
    private static final BigDecimal ZERO = BigDecimal.ZERO;
    private static final int ONE = 1;

    /**
     * 获取分配方案供应商对应的分配数和最大最小数量
     * 
     * @param supplierId
     *            供应商Id
     * @param orgId
     *            采购组织id
     * @param materialId
     *            采购物料id
     * @param baseUnitQty
     *            累积基本单位采购数量
     * @param bizDate
     *            参考寻源日期
     * @param materialMasterId
     *            采购物料主数据Id
     * @param sourcelistDS
     *            寻源清单数据，利于数据复用，节省反复从数据库查询提高效率。如果不复用此数据先传null，方法内部会自动查询数据。
     * @return
     * @throws KDBizException
     *             if error
     */
    public static Map<String, BigDecimal> getQuotaedQtyBySourceList(Long supplierId, Long orgId, Long materialId,
            BigDecimal baseUnitQty, Date bizDate, Long materialMasterId, DataSet sourcelistDS) throws KDBizException {
        // This map always receives the four keys srcAdjustBaseQty, maxBaseQty, minBaseQty and
        // packageBaseQty; the limits are zero when no source list entry applies.
        Map<String, BigDecimal> sourceListProcessMap = new HashMap<>(16);
        // One filter serves both paths: as QFilters for the database query, or in its string form
        // to filter a supplied dataset.
        QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter.and(new QFilter("supplier", "=", supplierId));
        qFilter.and(new QFilter("entryentity.material.masterid.id", "=", materialMasterId));
        qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        qFilter.and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
        qFilter.and(new QFilter("entryentity.frozenstatus", "=", "A"));

        DataSet srclst = null;
        // Without a shared dataset the source list is read from pm_sourcelist, and the date bounds
        // are added to the same filter only on this path.
        if (sourcelistDS == null) {
            List<String> selectlistFields = new ArrayList<>();
            Collections.addAll(selectlistFields, "id", "entryentity.id", "org", "supplier", "enable", "status",
                    "entryentity.material", "entryentity.material.masterid.id", "entryentity.purchaseunit",
                    "entryentity.expirydate");
            Collections.addAll(selectlistFields, "entryentity.maxbillqty", "entryentity.minbillqty",
                    "entryentity.packingbaseqty", "entryentity.effectdate");
            Collections.addAll(selectlistFields, "entryentity.maxbillbaseqty", "entryentity.minbillbaseqty");
            String selectFields = selectlistFields.stream().collect(Collectors.joining(","));
            // The trailing ONE goes in as the final query argument. The entry's dates must cover
            // bizDate, as on the path below.
            qFilter.and(new QFilter("entryentity.effectdate", "<=", bizDate));
            qFilter.and(new QFilter("entryentity.expirydate", ">=", bizDate));
            srclst = QueryServiceHelper.queryDataSet("getSourceList", "pm_sourcelist", selectFields,
                    qFilter.toArray(), null, ONE);
        } else {
            // Filtering a copy leaves the caller's dataset available for later calls with other
            // suppliers.
            srclst = sourcelistDS.copy().filter(qFilter.toString());
            Map<String, Object> dateMap = new HashMap<>(16);
            // bizDate is bound through the named variable var for both date comparisons below.
            dateMap.put("var", bizDate);
            srclst = srclst.filter("entryentity.effectdate<=var", dateMap);
            srclst = srclst.filter("entryentity.expirydate>=var", dateMap);
        }

        BigDecimal quotaQty = ZERO;
        // 寻源清单存在，则最终分配数量受最大最小采购数量控制
        if (srclst != null && !srclst.isEmpty()) {
            // If several entries match, each overwrites the map, so the last row read decides the
            // result. Within a row the checks run in order and later ones overwrite earlier ones:
            // with max 100, min 10 and no pack size, 150 gives 100, 50 gives 50 and 5 gives 10.
            for (Row row : srclst) {
                BigDecimal maxbillbaseqty = row.getBigDecimal("entryentity.maxbillbaseqty");
                BigDecimal minbillbaseqty = row.getBigDecimal("entryentity.minbillbaseqty");
                BigDecimal packingBaseQty = row.getBigDecimal("entryentity.packingbaseqty");
                // 最大采购数量为0，则最终分配数量为累积基本单位采购数量（有包装数量时按包装数量取整）
                if (ZERO.compareTo(maxbillbaseqty) == 0) {
                    if (ZERO.compareTo(packingBaseQty) == 0) {
                        quotaQty = baseUnitQty;
                    } else {
                        // The scale is 0 and the rounding mode ROUND_UP, so the quantity goes up
                        // to the next whole pack. For example, 25 with a pack of 10 gives 3 packs,
                        // which is 30.
                        quotaQty = (baseUnitQty.divide(packingBaseQty, 0, BigDecimal.ROUND_UP)).multiply(packingBaseQty);
                    }
                }
                // A positive maximum caps the quantity; a zero maximum means no cap and is handled
                // just above.
                if (baseUnitQty.compareTo(maxbillbaseqty) >= 0 && maxbillbaseqty.compareTo(ZERO) > 0) {
                    quotaQty = maxbillbaseqty;
                }
                // Between the limits the quantity is kept, rounded up to whole packs when a pack
                // size is set: 45 with a pack of 20 gives 3 packs, so 60.
                if (baseUnitQty.compareTo(minbillbaseqty) > 0 && baseUnitQty.compareTo(maxbillbaseqty) < 0) {
                    if (ZERO.compareTo(packingBaseQty) == 0) {
                        quotaQty = baseUnitQty;
                    } else {
                        quotaQty = (baseUnitQty.divide(packingBaseQty, 0, BigDecimal.ROUND_UP)).multiply(packingBaseQty);
                    }
                }
                // Coming last, the minimum wins whenever the quantity is at or below it, even
                // after the zero-maximum branch: with max 0 and min 30, a quantity of 25 gives 30.
                if (baseUnitQty.compareTo(minbillbaseqty) <= 0) {
                    quotaQty = minbillbaseqty;
                }

                sourceListProcessMap.put("srcAdjustBaseQty", quotaQty);
                sourceListProcessMap.put("maxBaseQty", maxbillbaseqty);
                sourceListProcessMap.put("minBaseQty", minbillbaseqty);
                sourceListProcessMap.put("packageBaseQty", packingBaseQty);
            }
            srclst.close();
            return sourceListProcessMap;
        }
        // With no valid entry the quantity passes through unchanged, so 25 stays 25, and all
        // limits are reported as zero.
        quotaQty = baseUnitQty;
        sourceListProcessMap.put("srcAdjustBaseQty", quotaQty);
        sourceListProcessMap.put("maxBaseQty", ZERO);
        sourceListProcessMap.put("minBaseQty", ZERO);
        sourceListProcessMap.put("packageBaseQty", ZERO);
        // The dataset is still closed when it exists but holds no rows.
        if (srclst != null) {
            srclst.close();
        }
        return sourceListProcessMap;
    }

    /**
     * 获取历史参考数据所有供应商总数量信息
     * 
     * @param calRuleID
     *            历史参考计算规则id
     * @param calRecordDetailInfo
     *            数据封装类集合
     * @return
     */
    public static Map<String, BigDecimal> getHistoryBillBaseQty(Long calRuleID,
            QuotaRecordDetailInfo calRecordDetailInfo) {
        // Quota definition rows are grouped under integer keys; every loop over them scans keys 1
        // to 998 and skips absent ones.
        Map<Integer, List<Map<String, Object>>> quotaDefMap = calRecordDetailInfo.getQuotaQueryResultInfos();

        // The rule is read from cache; an unknown id makes the whole method return null.
        DynamicObject calRule = BusinessDataServiceHelper.loadSingleFromCache("msbd_quotacalrule",
                new QFilter[] {new QFilter("id", "in", calRuleID)});
        if (calRule == null) {
            return null;
        }
        // 根据历史参考时间段和配额时间生成参考数据的日期区间
        List<Map<String, Object>> quotaDefLstForDate = new ArrayList<>(16);
        // The first non-null group in key order supplies the period, taken from the validdate and
        // invaliddate of its first row.
        for (int m = 1; m < 999; m++) {
            quotaDefLstForDate = quotaDefMap.get(m);
            if (quotaDefLstForDate == null) {
                continue;
            }
            break;
        }
        Map<String, Date> dateMap = new HashMap<>(16);
        // The dates take part only when the rule's period flag is set; they are read as Timestamps
        // and turned into plain Dates.
        if (calRule.getBoolean("period")) {
            Date startDate = new Date(((Timestamp) quotaDefLstForDate.get(0).get("validdate")).getTime());
            Date endDate = new Date(((Timestamp) quotaDefLstForDate.get(0).get("invaliddate")).getTime());
            dateMap.put("startDate", startDate);
            dateMap.put("endDate", endDate);
        }
        // 配额结果属性key
        Set<String> quotaRsltKey = calRecordDetailInfo.getQuotaResultKey();

        DataSet allHistoryData = null;
        // 查询参考数据循环，结果合并（union）
        DynamicObjectCollection calRuleEntrys = calRule.getDynamicObjectCollection("entryentity");
        if (calRuleEntrys == null || calRuleEntrys.size() == 0) {
            return null;
        }
        for (DynamicObject calRuleEntry : calRuleEntrys) {
            String srcEntity = (calRuleEntry.getDynamicObject("datasource") != null)
                    ? calRuleEntry.getDynamicObject("datasource").getString("number") : "";
            if (srcEntity == null || srcEntity.equals("")) {
                continue;
            }
            // 页面筛选条件与配额查询条件
            QFilter qfLst = QFilter.of("1=1");
            FilterBuilder fb = QuotaSchemeHelper.convertStringToQFilter(calRuleEntry.getString("datarangejson_tag"),
                    srcEntity);
            if (fb != null) {
                qfLst.and(fb.getQFilter());
            }
            // ***************参考数据字段过滤列组装 *****************
            if (calRuleEntry.getDynamicObject("datamapping") == null) {
                continue;
            }
            // The target map goes from quota field key to source document field; its keys become
            // the column aliases used for matching, grouping and key building below.
            Map<String, String> billTgtColMap =
                    FieldMapHelper.getFieldMapById((Long)calRuleEntry.getDynamicObject("datamapping").getPkValue(),
                            "target");
            if (billTgtColMap == null || billTgtColMap.size() == 0) {
                continue;
            }
            String billBaseQtyProp = billTgtColMap.get("baseqty");
            StringBuilder sb = new StringBuilder();
            int k = 0;
            // Builds a select list of source field as key, with the field mapped to baseqty
            // aliased as baseqty. For example baseqty to qty plus supplier to supplier gives qty
            // as baseqty, supplier as supplier, in the map's iteration order; k places a comma
            // after every column but the last.
            for (Map.Entry<String, String> entry : billTgtColMap.entrySet()) {
                if (entry.getValue().equalsIgnoreCase(billBaseQtyProp)) {
                    sb.append(entry.getValue()).append(" as baseqty ");
                } else {
                    sb.append(entry.getValue()).append(" as ").append(entry.getKey());
                }
                if (k < billTgtColMap.size() - 1) {
                    sb.append(",");
                }
                k++;
            }
            String selectCols = sb.toString();
            if (selectCols == null || selectCols.equals("")) {
                continue;
            }
            // ===============================================
            // 配额周期-日期
            if (calRule.getBoolean("period")) {
                String srcDate = billTgtColMap.get("date");
                if (dateMap.get("startDate") != null) {
                    qfLst.and(new QFilter(srcDate, ">=", dateMap.get("startDate")));
                }
                if (dateMap.get("endDate") != null) {
                    qfLst.and(new QFilter(srcDate, "<=", dateMap.get("endDate")));
                }
            }
            // 数据匹配：匹配字段与配额结果字段取值与来源单据字段取值一致
            Set<String> matchKey = calRecordDetailInfo.getMatchKey();
            boolean isExistMatchKey = true;
            // Dates and baseqty are not matched by value. Every other match key adds an equality
            // filter on its source field against the record's match value, and one unmapped key
            // skips the entire entry.
            for (String mKey : matchKey) {
                if (mKey.equalsIgnoreCase("validdate") || mKey.equalsIgnoreCase("invaliddate")
                        || mKey.equalsIgnoreCase("baseqty")) {
                    continue;
                }
                if (billTgtColMap.get(mKey) == null) {
                    isExistMatchKey = false;
                    log.info("Quota,参考数据映射："
                            + calRuleEntry.getDynamicObject("datamapping").getPkValue()
                            + "中匹配字段" + mKey
                            + "未在参考单据中作映射！");
                    break;
                }
                QFilter matchQF = new QFilter(billTgtColMap.get(mKey), "=", calRecordDetailInfo.getMatchValues().get(mKey));
                qfLst.and(matchQF);
            }
            if (isExistMatchKey == false) {
                continue;
            }
            // 配额结果字段取值在来源单据中的取值
            QFilter quotaRsltQF = null;
            boolean isExistRsltKey = true;
            for (int x = 1; x < 999; x++) {
                if (isExistRsltKey == false) {
                    break;
                } // 用于跳出循环

                List<Map<String, Object>> quotaDefLst = quotaDefMap.get(x);
                if (quotaDefLst == null) {
                    continue;
                }

                for (int m = 0; m < quotaDefLst.size(); m++) {
                    if (isExistRsltKey == false) {
                        break;
                    } // 用于跳出循环

                    QFilter rsltQF = null;
                    for (String rsltKey : quotaRsltKey) {
                        if (rsltKey.equalsIgnoreCase("validdate") || rsltKey.equalsIgnoreCase("invaliddate")) {
                            continue;
                        }
                        if (billTgtColMap.get(rsltKey) == null) {
                            isExistRsltKey = false;
                            log.info("Quota,参考数据映射："
                                    + calRuleEntry.getDynamicObject("datamapping").getPkValue()
                                    + "中结果字段" + rsltKey + "未在参考单据中作映射！");
                            break;
                        }
                        if (rsltQF == null) {
                            rsltQF = new QFilter(billTgtColMap.get(rsltKey), "=", quotaDefLst.get(m).get(rsltKey));
                        } else {
                            rsltQF.and(new QFilter(billTgtColMap.get(rsltKey), "=", quotaDefLst.get(m).get(rsltKey)));
                        }
                    }
                    if (quotaRsltQF == null) {
                        quotaRsltQF = rsltQF;
                    } else {
                        // or extends the first row's filter in place, so quotaRsltQF keeps
                        // gathering every later row.
                        quotaRsltQF.or(rsltQF);
                    }
                }
            }
            if (isExistRsltKey == false) {
                continue;
            }
            // The entry's range, period and match filters are joined with the result filter into
            // one condition.
            QFilter[] qf = new QFilter[] {qfLst.and(quotaRsltQF)};
            // 查询参考数据
            DataSet rowDataSet =
                    QueryServiceHelper.queryDataSet("DynamicQuotaStrategy", srcEntity, selectCols, qf, null);
            // Empty or missing results are closed and skipped so they never enter the union.
            if (rowDataSet == null || rowDataSet.isEmpty()) {
                log.info("Quota,参考单据查询，单据实体：{}；查询字段：{}；查询条件：{}；配额结果条件：{}", srcEntity, selectCols, qf);
                if (rowDataSet != null) {
                    rowDataSet.close();
                }
                continue;
            }
            // The first non-empty result starts the accumulated data, and later ones are unioned
            // onto it.
            if (allHistoryData == null || allHistoryData.isEmpty()) {
                allHistoryData = rowDataSet;
            } else {
                allHistoryData = allHistoryData.union(rowDataSet);
            }
        }
        if (allHistoryData == null) {
            return null;
        }
        // 历史数据分组求和
        if (allHistoryData.isEmpty()) {
            allHistoryData.close();
            return null;
        }
        Map<String, BigDecimal> allSupplierQtyMap = new HashMap<>(16);
        // Group-by columns are the result keys without the two date keys; the array is sized for
        // all keys and then cut to the count used, so supplier, validdate and invaliddate give
        // just supplier.
        String[] grpbyStr = new String[quotaRsltKey.size()];
        int n = 0;
        for (String rsltKey : quotaRsltKey) {
            if (rsltKey.equalsIgnoreCase("validdate") || rsltKey.equalsIgnoreCase("invaliddate")) {
                continue;
            }
            grpbyStr[n] = rsltKey;
            n++;
        }
        grpbyStr = Arrays.copyOf(grpbyStr, n);
        // Sums baseqty per distinct combination of result values across all reference entities.
        DataSet allresult = allHistoryData.groupBy(grpbyStr).sum("baseqty").finish();
        for (Row row : allresult) {
            BigDecimal oneSupplierBaseqty = row.getBigDecimal("baseqty");
            // The key joins the values with $$ in the set's iteration order, so supplier 1001 and
            // material 2002 give 1001$$2002. getHistoryRate builds keys the same way from
            // definition rows, so lookups only match when the values render as the same text.
            StringBuilder currQtyKeysb = new StringBuilder();
            for (String rsltKey : quotaRsltKey) {
                if (rsltKey.equalsIgnoreCase("validdate") || rsltKey.equalsIgnoreCase("invaliddate")) {
                    continue;
                }
                if ("".equals(currQtyKeysb.toString())) {
                    currQtyKeysb.append(row.getString(rsltKey));
                } else {
                    currQtyKeysb.append("$$").append(row.getString(rsltKey));
                }
            }
            String currQtyKey = currQtyKeysb.toString();
            if (currQtyKey == null || "".equals(currQtyKey)) {
                continue;
            }
            allSupplierQtyMap.put(currQtyKey, oneSupplierBaseqty);
        }
        // Both the merged data and the grouped result are closed before returning.
        allHistoryData.close();
        allresult.close();
        return allSupplierQtyMap;
    }

    /**
     * 获得满足条件的供应商动态配额信息
     * 
     * @param allSupplierQtyMap
     *            历史参考数据的总数量
     * @param quotaDefMap
     *            裁剪后的动态配额信息Map
     * @param quotaRsltKey
     *            配额结果key字段集合
     * @return
     */
    public static List<QuotaRateDTO> getHistoryRate(Map<String, BigDecimal> allSupplierQtyMap,
            Map<Integer, List<Map<String, Object>>> quotaDefMap, Set<String> quotaRsltKey) {
        // Returns null when there are no definition rows or no result keys, since no key could be
        // built.
        if (quotaDefMap == null || quotaDefMap.size() == 0) {
            return null;
        }

        if (quotaRsltKey == null || quotaRsltKey.size() == 0) {
            return null;
        }

        // 历史参考数据总数量
        BigDecimal allBillBaseQty = BigDecimal.ZERO;
        if (allSupplierQtyMap != null && allSupplierQtyMap.size() > 0) {
            for (BigDecimal oneSupQty : allSupplierQtyMap.values()) {
                allBillBaseQty = allBillBaseQty.add(oneSupQty);
            }
        }

        BigDecimal historyRate = ZERO;
        BigDecimal supplierQty = ZERO;
        List<QuotaRateDTO> rateDTO = new ArrayList<>(16);
        // Scans groups 1 to 998, and the group number goes into each DTO along with its key and
        // surplus rate.
        for (int m = 1; m < 999; m++) {
            List<Map<String, Object>> quotaDefLst = quotaDefMap.get(m);

            if (quotaDefLst == null) {
                continue;
            }

            for (int i = 0; i < quotaDefLst.size(); i++) {

                // A missing target rate counts as zero, so such a row gets a negative surplus
                // whenever it has history.
                BigDecimal targetRate = (BigDecimal)quotaDefLst.get(i).get("quotarate");

                // 组装key
                StringBuilder currQtyKeysb = new StringBuilder();
                for (String rsltKey : quotaRsltKey) {
                    if (rsltKey.equalsIgnoreCase("validdate") || rsltKey.equalsIgnoreCase("invaliddate")) {
                        continue;
                    }
                    if ("".equals(currQtyKeysb.toString())) {
                        currQtyKeysb.append(quotaDefLst.get(i).get(rsltKey));
                    } else {
                        currQtyKeysb.append("$$").append(quotaDefLst.get(i).get(rsltKey));
                    }
                }
                String currQtyKey = currQtyKeysb.toString();
                if (currQtyKey == null) {
                    continue;
                }
                // When the history map is empty supplierQty is not looked up, but the zero total
                // below sends the rate to zero anyway.
                if (allSupplierQtyMap != null && allSupplierQtyMap.size() > 0) {
                    supplierQty = allSupplierQtyMap.get(currQtyKey);
                }

                // 当前供应商动态配额历史欠缺比例（targetRate-historyRate）
                if (ZERO.compareTo(allBillBaseQty) == 0 || supplierQty == null) {
                    historyRate = ZERO;
                } else {
                    historyRate = supplierQty.divide(allBillBaseQty, 2, BigDecimal.ROUND_HALF_UP)
                            .multiply(BigDecimal.valueOf(100));
                }

                // Surplus is the target less the history share: a target of 40 with 25 in history
                // leaves 15, and a larger surplus means the row is further below its target.
                BigDecimal surplusRate =
                        targetRate != null ? targetRate.subtract(historyRate) : ZERO.subtract(historyRate);
                QuotaRateDTO acceptQuotaRate = QuotaRateDTO.acceptQuotaRate(m, currQtyKey, surplusRate);
                rateDTO.add(acceptQuotaRate);
            }
        }
        // The order of the returned list comes from QuotaRateDTO.sortDynamicQuota.
        return QuotaRateDTO.sortDynamicQuota(rateDTO);
    }
}
