/*
 * Serializable summary of one quota scheme run: who ran it, when it began and ended, whether it
 * succeeded with a detail message, the per-item QuotaRecordDetailInfo records, and per-key batch
 * quantities. It has only getters and setters plus a logging toString; the list and map are held
 * by reference.
 */
package kd.mpscmm.msbd.quotamodel.common.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * Serializable, so each QuotaRecordDetailInfo in the list and each nested map must be serializable
 * too; the LocalDateTime fields already are.
 */
public class QuotaRecordInfo implements Serializable {
  /**
   * 配额方案ID
   */
  private Long quotaSchemeID;

  /**
   * 执行人ID
   */
  private Long executorID;

  /**
   * 执行是否成功
   */
  private Boolean success;

  /**
   * 执行详情
   */
  private String detail;

  /**
   * 执行开始时间
   */
  private LocalDateTime executeBeginTime;

  /**
   * 执行结束时间
   */
  private LocalDateTime executeEndTime;

  /**
   * 配额执行记录详情
   */
  private List<QuotaRecordDetailInfo> QuotaRecordDetails;

  /**
   * 配额分批量
   */
  private Map<String,Map<String,BigDecimal>> currBatchQuotaQty;

  public void setQuotaSchemeID(Long quotaSchemeID) {
      this.quotaSchemeID = quotaSchemeID;
  }

  public Long getQuotaSchemeID() {
      return quotaSchemeID;
  }

  public void setExecutorID(Long executorID) {
      this.executorID = executorID;
  }

  public Long getExecutorID() {
      return executorID;
  }

  public void setSuccess(Boolean success){
      this.success = success;
  }

  public Boolean getSuccess(){
      return success;
  }

  public void setDetail(String detail){
      this.detail = detail;
  }

  public String getDetail(){
      return detail;
  }

  public void setExecuteBeginTime(LocalDateTime executeBeginTime) {
      this.executeBeginTime = executeBeginTime;
  }

  public LocalDateTime getExecuteBeginTime() {
      return executeBeginTime;
  }

  public void setExecuteEndTime(LocalDateTime executeEndTime) {
      this.executeEndTime = executeEndTime;
  }

  public LocalDateTime getExecuteEndTime() {
      return executeEndTime;
  }

  /**
   * The field name starts with an upper-case letter, so this assignment reaches it without a this.
   * qualifier.
   */
  public void setQuotaRecordDetails(List<QuotaRecordDetailInfo> quotaRecordDetails) {
      QuotaRecordDetails = quotaRecordDetails;
  }

  public List<QuotaRecordDetailInfo> getQuotaRecordDetails() {
      return QuotaRecordDetails;
  }

    /**
     * Two-level map from an outer String key to a map of String keys to BigDecimal quantities; it
     * is not printed by toString.
     */
    public void setCurrBatchQuotaQty(Map<String, Map<String, BigDecimal>> currBatchQuotaQty) {
        this.currBatchQuotaQty = currBatchQuotaQty;
    }

    public Map<String, Map<String, BigDecimal>> getCurrBatchQuotaQty() {
        return currBatchQuotaQty;
    }

    @Override
  public String toString() {
    // Prints every detail record through QuotaRecordDetailInfo.toString, so the output grows with
    // the number of details.
    return "QuotaRecordInfo{" +
        "quotaSchemeID=" + quotaSchemeID +
        ", executorID=" + executorID +
        ", success=" + success +
        ", detail='" + detail + '\'' +
        ", executeBeginTime=" + executeBeginTime +
        ", executeEndTime=" + executeEndTime +
        ", QuotaRecordDetails=" + QuotaRecordDetails +
        '}';
  }
}
