/*
 * Reads a measurement unit's decimal precision and rounding mode for quantity rounding. A null
 * unit falls back to 0 decimals and half-up rounding.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description: 计量单位精度帮助类（bd_measureunits）
 */
public class BillQuantityHelper {

    /**
     * 计量单位精度；单位为空时按0位小数
     */
    public static int getPrecision(DynamicObject unit) {
        return unit == null ? 0 : unit.getInt("precision");
    }

    /**
     * 计量单位舍入类型（precisionaccount）：1 四舍五入，2 舍位，3 进位；单位为空或未设置时四舍五入
     */
    public static int getPrecisionType(DynamicObject unit) {
        // Example: precisionaccount "3" gives ROUND_UP, so 2.1 at precision 0 becomes 3; any value
        // other than "2" or "3", including "1", gives half-up.
        String account = unit == null ? null : unit.getString("precisionaccount");
        if ("2".equals(account)) {
            return BigDecimal.ROUND_DOWN;
        }
        if ("3".equals(account)) {
            return BigDecimal.ROUND_UP;
        }
        return BigDecimal.ROUND_HALF_UP;
    }
}
