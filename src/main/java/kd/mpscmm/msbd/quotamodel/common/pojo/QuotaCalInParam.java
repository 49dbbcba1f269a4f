/*
 * Carries the input for one quota calculation: the scheme ID and the records to match, each keyed
 * by its data key.
 */
package kd.mpscmm.msbd.quotamodel.common.pojo;

import java.util.Map;

public class QuotaCalInParam {
    /**
     * 配额方案ID
     */
    private Long quotaSchemeID;

    /**
     * 待匹配的数据信息：key：dataKey，value-{key：matchKey，value：数据值}
     */
    private Map<String, Map<String, Object>> dataInfos;

    public void setQuotaSchemeID(Long quotaSchemeID) {
        this.quotaSchemeID = quotaSchemeID;
    }

    public Long getQuotaSchemeID() {
        return quotaSchemeID;
    }

    /**
     * Keeps the caller's map itself, so later edits to it show through the getter.
     */
    public void setDataInfos(Map<String, Map<String, Object>> dataInfos) {
        this.dataInfos = dataInfos;
    }

    public Map<String, Map<String, Object>> getDataInfos() {
        return dataInfos;
    }
}
