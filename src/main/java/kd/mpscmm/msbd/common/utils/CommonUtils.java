/*
 * Treats null, an empty string, an empty collection or an empty map as empty.
 */
package kd.mpscmm.msbd.common.utils;

import java.util.Collection;
import java.util.Map;

/**
 * @description: 通用工具类
 */
public class CommonUtils {

    /**
     * 为空判断：null、空字符串、空集合、空Map
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof String) {
            return ((String) obj).isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Any other type, including an empty array, a blank string or zero, is reported as not
        // empty.
        return false;
    }
}
