/*
 * Holds the audited bill status code "C" that scheme and rule records carry in their status field.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * 已审核
 */
public enum BillStatusEnum {
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
