package kd.mpscmm.msbd.quotamodel.common.pojo;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.collections.ComparatorUtils;
import org.apache.commons.collections.comparators.ComparatorChain;

public class QuotaRateDTO {

    /**
     * 动态配额优先级
     */
    private int priority;

    /**
     * 对应的供应商编码
     */
    private String rsltKey;

    /**
     * 剩余配额百分比
     */
    private BigDecimal surplusRate;

    /**
     * 动态配额优先级setting
     * @param priority
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * 动态配额优先级getting
     * @return
     */
    public int getPriority() {
        return priority;
    }

    /**
     * 供应商编码setting
     * @param rsltKey
     */
    public void setRsltKey(String rsltKey){
        this.rsltKey = rsltKey;
    }

    /**
     * 供应商编码getting
     * @return
     */
    public String getRsltKey(){
        return this.rsltKey;
    }

    /**
     * 剩余配额百分比setting
     * @param surplusRate
     */
    public void setSurplusRate(BigDecimal surplusRate) {
        this.surplusRate = surplusRate;
    }

    /**
     * 剩余配额百分比getting
     * @return
     */
    public BigDecimal getSurplusRate() {
        return surplusRate;
    }

    /**
     * 构建配额比例数据，为空的参数不设置
     * @param priority
     * @param rsltKey
     * @param surplusRate
     * @return
     */
    public static QuotaRateDTO acceptQuotaRate(Integer priority, String rsltKey, BigDecimal surplusRate){
        QuotaRateDTO result = new QuotaRateDTO();
        // A null priority leaves the int at 0, which sorts ahead of every positive priority.
        if(priority != null){
            result.setPriority(priority);
        }
        if(surplusRate != null){
            result.setSurplusRate(surplusRate);
        }
        if(rsltKey != null){
            result.setRsltKey(rsltKey);
        }
        return result;
    }

    /**
     * 动态配额排序规则
     * 按优先级升序排列
     * 同一优先级中，按剩余配额百分比降序排列
     * @param listdata
     * @return
     */
    public static List<QuotaRateDTO> sortDynamicQuota(List<QuotaRateDTO> listdata){
        // BeanComparator reads "priority" and "surplusRate" through their getters at runtime, so
        // renaming those getters breaks sorting without a compile error.
        ComparatorChain chain = new ComparatorChain();
        // The flag false keeps priority ascending and true reverses surplusRate to descending, with
        // a missing surplusRate last. For example, (1, 30), (1, 50), (0, 10) sorts to (0, 10),
        // (1, 50), (1, 30).
        chain.addComparator(new BeanComparator("priority"),false);
        chain.addComparator(new BeanComparator("surplusRate", ComparatorUtils.nullLowComparator(null)),true);
        // Sorts the given list in place and returns that same list, so the list must be mutable.
        Collections.sort(listdata,chain);
        return listdata;
    }

}
