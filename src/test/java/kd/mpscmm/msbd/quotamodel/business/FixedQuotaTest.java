/*
 * Tests the fixed-ratio algorithm from the example setup, which splits each row's base quantity by
 * the quota rates. A row with no quota row gets a failure detail.
 */
package kd.mpscmm.msbd.quotamodel.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.quotamodel.business.helper.QuotaCalHelper;
import kd.mpscmm.msbd.quotamodel.example.QuotaExample;

class FixedQuotaTest extends QuotaTestBase {

    @Test
    void fixedRatioSplitsByRateAndReportsRowsWithoutQuota() {
        // The full two-row request: row1 has 100 of material 100, and row2 has material 101, which
        // has no quota.
        Map<String, Object> result = QuotaCalHelper.getQuotaResult(QuotaExample.params(schemeId));

        assertEquals(true, result.get("success"));
        // 100 × 30% = 30 and 100 × 70% = 70, listed in quota row order.
        assertEquals("7=30,8=70", allotments(result, "row1", 1));
        // A row without quota fails on its own while the call as a whole still reports success.
        Map<String, Object> row2 = details(result, "row2").get(0);
        assertEquals(false, row2.get("dataSuccess"));
        assertEquals("配额条件不符合或者配额来源中未查询到配额信息。", row2.get("recordDetail"));
    }

    @Test
    void fixedRatioRoundsByUnitPrecisionAndLastRowTakesTheRest() {
        DynamicObject unit = BusinessDataServiceHelper.loadSingle(200L, "bd_measureunits");
        // Precision 0 with account "3" makes allotments round up to whole units.
        unit.set("precision", 0);
        unit.set("precisionaccount", "3");
        QuotaExample.save(unit);
        Map<String, Object> params = QuotaExample.params(schemeId);
        dataInfos(params).get("row1").put("baseQty", new BigDecimal("7"));

        // 7 × 30% = 2.1 rounds up to 3; the last supplier gets 7 − 3 = 4 rather than 7 × 70% = 4.9
        // rounded up to 5.
        assertEquals("7=3,8=4", allotments(QuotaCalHelper.getQuotaResult(params), "row1", 1));
    }
}
