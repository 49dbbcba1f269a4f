/*
 * Holds one matching configuration inside a quota scheme: the scheme, mapping, rule and category
 * IDs, the source and its range, the match and result key sets, a priority, and source and target
 * field mappings. Every member is a plain getter or setter, with no checks, defaults or derived
 * values. Collections are stored and returned by reference.
 */
package kd.mpscmm.msbd.quotamodel.common.pojo;

import java.util.Map;
import java.util.Set;

/**
 * Unlike the record classes beside it, this class does not implement Serializable.
 */
public class QuotaSchemeConfigInfo {
    /**
     * 配额方案ID
     */
    private Long quotaSchemeID;

    /**
     * 配额匹配配置ID
     */
    private Long quotaMappingID;

    /**
     * 配额来源
     */
    private String quotaSource;

    /**
     * 生效范围
     */
    private String srcRange;

    /**
     * 配额匹配键
     */
    private Set<String> quotaMatchKey;

    /**
     * 配额计算规则ID
     */
    private Long quotaCalRuleID;

    /**
     * 配额结果字段
     */
    private Set<String> quotaResultKey;

    /**
     * 优先级
     */
    private int priority;

    /**
     * 配额目标字段映射关系
     */
    private Map<String, String> quotaTgtFieldMap;

    /**
     * 配额来源字段映射关系
     */
    private Map<String, String> quotaSrcFieldMap;

    /**
     * 配额分类ID
     */
    private Long quotaCategoryID;

    public void setQuotaSchemeID(Long quotaSchemeID) {
        this.quotaSchemeID = quotaSchemeID;
    }

    public Long getQuotaSchemeID() {
        return quotaSchemeID;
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

    public void setSrcRange(String srcRange) {
        this.srcRange = srcRange;
    }

    public String getSrcRange() {
        return srcRange;
    }

    /**
     * Stores the set itself; null is accepted and later reads return it unchanged.
     */
    public void setQuotaMatchKey(Set<String> quotaMatchKey) {
        this.quotaMatchKey = quotaMatchKey;
    }

    public Set<String> getQuotaMatchKey() {
        return quotaMatchKey;
    }

    public void setQuotaCalRuleID(Long quotaCalRuleID) {
        this.quotaCalRuleID = quotaCalRuleID;
    }

    public Long getQuotaCalRuleID() {
        return quotaCalRuleID;
    }

    public void setQuotaResultKey(Set<String> quotaResultKey) {
        this.quotaResultKey = quotaResultKey;
    }

    public Set<String> getQuotaResultKey() {
        return quotaResultKey;
    }

    /**
     * Primitive int, so an unset priority reads as 0 rather than null, unlike the Long ID fields.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Keeps the caller's map, so edits made after the call are seen by every reader of this
     * config.
     */
    public void setQuotaTgtFieldMap(Map<String, String> quotaTgtFieldMap) {
        this.quotaTgtFieldMap = quotaTgtFieldMap;
    }

    public Map<String, String> getQuotaTgtFieldMap() {
        return quotaTgtFieldMap;
    }

    public void setQuotaSrcFieldMap(Map<String, String> quotaSrcFieldMap) {
        this.quotaSrcFieldMap = quotaSrcFieldMap;
    }

    public Map<String, String> getQuotaSrcFieldMap() {
        return quotaSrcFieldMap;
    }

    /**
     * Long, so null means no category has been set.
     */
    public void setQuotaCategoryID(Long quotaCategoryID) {
        this.quotaCategoryID = quotaCategoryID;
    }

    public Long getQuotaCategoryID() {
        return quotaCategoryID;
    }
}
