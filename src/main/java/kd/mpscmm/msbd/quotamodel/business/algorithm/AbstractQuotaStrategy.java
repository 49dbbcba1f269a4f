/*
 * Base for quota allocation strategies: both methods hand back the given record detail unchanged.
 * A subclass overrides only the steps it needs, and here algorithm ignores the flag and the data
 * set.
 */
package kd.mpscmm.msbd.quotamodel.business.algorithm;

import kd.bos.algo.DataSet;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRecordDetailInfo;

public abstract class AbstractQuotaStrategy {

    public QuotaRecordDetailInfo algorithm(
            QuotaRecordDetailInfo calRecordDetailInfo, Boolean isResultAdjust, DataSet sourcelistDS) {
        return calRecordDetailInfo;
    }
    
    public QuotaRecordDetailInfo afterCalculate(QuotaRecordDetailInfo calRecordDetailInfo) {
        
        return calRecordDetailInfo;
    }
    
}
