/*
 * Runs one quota strategy on inputs collected through setters. The strategy and the adjustment
 * flag must be set before executeAlgorithm, since the concrete strategies unbox the flag. The data
 * set is only passed on to the helper when adjustment is on. Only algorithm runs here, not
 * afterCalculate.
 */
package kd.mpscmm.msbd.quotamodel.business.algorithm;

import kd.bos.algo.DataSet;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRecordDetailInfo;

public class QuotaStrategyExcutor {
    private AbstractQuotaStrategy quotaStrategy;
    private QuotaRecordDetailInfo calRecordDetailInfo;
    private DataSet sourcelistDS;
    private Boolean isResultAdjust;

    public void setQuotaStrategy(AbstractQuotaStrategy quotaStrategy) {
        this.quotaStrategy = quotaStrategy;
    }

    public void setCalRecordDetailInfo(QuotaRecordDetailInfo calRecordDetailInfo) {
        this.calRecordDetailInfo = calRecordDetailInfo;
    }

    public void setSourcelistDS(DataSet sourcelistDS) {
        this.sourcelistDS = sourcelistDS;
    }

    public void setIsResultAdjust(Boolean isResultAdjust) {
        this.isResultAdjust = isResultAdjust;
    }

    public QuotaRecordDetailInfo executeAlgorithm(){
        return quotaStrategy.algorithm(this.calRecordDetailInfo, this.isResultAdjust, sourcelistDS);
    }
}
