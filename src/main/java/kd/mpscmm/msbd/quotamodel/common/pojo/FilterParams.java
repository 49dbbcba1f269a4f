/*
 * Carries one filter as a JSON string plus a readable description, both kept exactly as given with
 * no parsing or checks.
 */
package kd.mpscmm.msbd.quotamodel.common.pojo;

public class FilterParams {
    private String filterDesc;
    private String filterJson;

    public FilterParams(){}

    /**
     * Takes the JSON first and the description second, the reverse of the field order.
     */
    public FilterParams(String filterJson, String filterDesc) {
        this.filterDesc = filterDesc;
        this.filterJson = filterJson;
    }

    public String getFilterDesc() {
        return filterDesc;
    }

    public void setFilterDesc(String filterDesc) {
        this.filterDesc = filterDesc;
    }

    public String getFilterJson() {
        return filterJson;
    }

    public void setFilterJson(String filterJson) {
        this.filterJson = filterJson;
    }
}
