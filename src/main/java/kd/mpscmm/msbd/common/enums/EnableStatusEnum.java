/*
 * Holds the enabled code "1" that scheme, rule and algorithm records carry in their enable field.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * 启用
 */
public enum EnableStatusEnum {
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
