/*
 * Holds the audited status code "C", with the same value as BillStatusEnum.AUDIT.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * 已审核
 */
public enum StatusEnum {
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
