/*
 * Serializable bean that records what happened to one data item during quota matching and
 * calculation: the mapping, rule and algorithm IDs used, the match keys and values, grouped query
 * and calculation results, quantities, the target field mapping, a success flag and detail text.
 * It has no logic of its own; each member is a plain getter or setter over its field, plus a
 * toString for logging. Collections and the Date are stored and returned by reference, so callers
 * share them with this object.
 */
package kd.mpscmm.msbd.quotamodel.common.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serializable with no declared serialVersionUID, so the JVM derives one from the class shape;
 * every Set, Map, List and Date placed in it must itself be serializable for writing to succeed.
 */
public class QuotaRecordDetailInfo implements Serializable {
    /**
     * 引擎调用数据的唯一键（该唯一键仅用于本次调用的引擎的数据标识，跟业务无关）
     */
    private String dataKey;

    /**
     * 配额匹配配置ID
     */
    private Long quotaMappingID;

    /**
     * 配额来源
     */
    private String quotaSource;

    /**
     * 配额匹配键
     */
    private Set<String> matchKey;
    /**
     * Result key set; it stays null until set and is not printed by toString.
     */
    private Set<String> quotaResultKey;

    /**
     * 使用到的配额匹配键及其值
     */
    private Map<String, Object> matchValues;

    /**
     * 配额计算规则ID
     */
    private Long quotaCalRuleID;

    /**
     * 算法标识ID
     */
    private Long algorithmID;

    /**
     * 配额查询结果
     */
    private Map<Integer, List<Map<String, Object>>> quotaQueryResultInfos;

    /**
     * 配额计算结果
     */
    private Map<Integer, List<Map<String, Object>>> quotaCalculateResultInfos;

    /**
     * 本次待处理数量
     */
    private BigDecimal unprocessBaseQty;

    /**
     * 基本单位ID
     */
    private Long baseUnitID;

    /**
     * 配额目标字段与其匹配的分配数量的对应关系，key：配额目标字段名称（和配额结果字段名称相同），value：分配数量
     */
    private Map<String, BigDecimal> currentBatchQuotaQty;

    /**
     * 建议订货数量
     */
    private Map<String, BigDecimal> supplierBaseQty;

    /**
     * 算法计算是否成功
     */
    private Boolean dataSuccess;

    /**
     * 记录详情
     */
    private String recordDetail;

    /**
     * 配额目标字段映射关系
     */
    private Map<String, String> quotaTgtFieldMap;

    /**
     * 配额时点
     */
    private Date quotaDate;

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public String getDataKey() {
        return dataKey;
    }

    public void setQuotaMappingID(Long quotaMappingID) {
        this.quotaMappingID = quotaMappingID;
    }

    public Long getQuotaMappingID() {
        return quotaMappingID;
    }

    public void setQuotaSource(String quotaSource) {
        this.quotaSource = quotaSource;
    }

    public String getQuotaSource() {
        return quotaSource;
    }

    public void setMatchKey(Set<String> matchKey) {
        this.matchKey = matchKey;
    }

    public Set<String> getMatchKey() {
        return matchKey;
    }

    public void setQuotaResultKey(Set<String> quotaResultKey) {
        this.quotaResultKey = quotaResultKey;
    }

    public Set<String> getQuotaResultKey() {
        return quotaResultKey;
    }

    public void setMatchValues(Map<String, Object> matchValues) {
        this.matchValues = matchValues;
    }

    public Map<String, Object> getMatchValues() {
        return matchValues;
    }

    public void setQuotaCalRuleID(Long quotaCalRuleID) {
        this.quotaCalRuleID = quotaCalRuleID;
    }

    public Long getQuotaCalRuleID() {
        return quotaCalRuleID;
    }

    public void setAlgorithmID(Long algorithmID) {
        this.algorithmID = algorithmID;
    }

    public Long getAlgorithmID() {
        return algorithmID;
    }

    /**
     * Query results are grouped under Integer keys, each group a list of rows given as
     * field-name-to-value maps; the map passed in is kept, not copied.
     */
    public void setQuotaQueryResultInfos(Map<Integer, List<Map<String, Object>>> quotaQueryResultInfos) {
        this.quotaQueryResultInfos = quotaQueryResultInfos;
    }

    public Map<Integer, List<Map<String, Object>>> getQuotaQueryResultInfos() {
        return quotaQueryResultInfos;
    }

    /**
     * Same shape as the query results; this map does not appear in toString.
     */
    public void setQuotaCalculateResultInfos(
        Map<Integer, List<Map<String, Object>>> quotaCalculateResultInfos) {
        this.quotaCalculateResultInfos = quotaCalculateResultInfos;
    }

    public Map<Integer, List<Map<String, Object>>> getQuotaCalculateResultInfos() {
        return quotaCalculateResultInfos;
    }

    /**
     * Shown by toString under the label baseQty rather than its field name.
     */
    public void setUnprocessBaseQty(BigDecimal unprocessBaseQty) {
        this.unprocessBaseQty = unprocessBaseQty;
    }

    public BigDecimal getUnprocessBaseQty() {
        return unprocessBaseQty;
    }

    public void setBaseUnitID(Long baseUnitID) {
        this.baseUnitID = baseUnitID;
    }

    public Long getBaseUnitID() {
        return baseUnitID;
    }

    public void setCurrentBatchQuotaQty(Map<String, BigDecimal> currentBatchQuotaQty) {
        this.currentBatchQuotaQty = currentBatchQuotaQty;
    }

    public Map<String, BigDecimal> getCurrentBatchQuotaQty() {
        return currentBatchQuotaQty;
    }

    /**
     * Boxed Boolean, so it is null until set; unboxing the getter's result in a condition throws
     * NullPointerException in that state.
     */
    public void setDataSuccess(Boolean dataSuccess) {
        this.dataSuccess = dataSuccess;
    }

    public Boolean getDataSuccess() {
        return dataSuccess;
    }

    public void setRecordDetail(String recordDetail) {
        this.recordDetail = recordDetail;
    }

    public String getRecordDetail() {
        return recordDetail;
    }

    public void setQuotaTgtFieldMap(Map<String, String> quotaTgtFieldMap) {
        this.quotaTgtFieldMap = quotaTgtFieldMap;
    }

    public Map<String, String> getQuotaTgtFieldMap() {
        return quotaTgtFieldMap;
    }

    /**
     * Date is mutable and stored by reference, so changing the passed Date later also changes this
     * record.
     */
    public void setQuotaDate(Date quotaDate) {
        this.quotaDate = quotaDate;
    }

    public Date getQuotaDate() {
        return quotaDate;
    }

    /**
     * Per-key BigDecimal quantities, kept by reference and not included in toString.
     */
    public void setSupplierBaseQty(Map<String, BigDecimal> supplierBaseQty) {
        this.supplierBaseQty = supplierBaseQty;
    }

    public Map<String, BigDecimal> getSupplierBaseQty() {
        return supplierBaseQty;
    }

    @Override
    public String toString() {
        // Builds a one-line summary by string concatenation; nested maps and lists print through
        // their own toString, so large result maps give long output, and null fields print as the
        // word null.
        return "QuotaRecordDetailInfo{" +
            "dataKey='" + dataKey + '\'' +
            ", quotaSource=" + quotaSource +
            ", quotaMappingID='" + quotaMappingID + '\'' +
            ", matchKey=" + matchKey +
            ", matchValues=" + matchValues +
            ", quotaCalRuleID=" + quotaCalRuleID +
            ", algorithmID=" + algorithmID +
            ", quotaQueryResultInfos=" + quotaQueryResultInfos +
            ", baseQty=" + unprocessBaseQty +
            ", baseUnitID=" + baseUnitID +
            ", currentBatchQuotaQty=" + currentBatchQuotaQty +
            ", dataSuccess=" + dataSuccess +
            ", recordDetail='" + recordDetail + '\'' +
            ", quotaTgtFieldMap=" + quotaTgtFieldMap +
            ", quotaDate=" + quotaDate +
            '}';
    }
}
