/*
 * Tests the dynamic algorithm, which uses purchase order history to steer each allotment toward
 * the 50/50 targets. Before each test, both quota rows are reset to 50, three orders for material
 * 100 are stored, and the rule is made a history reference but left unsaved. Each test then sets
 * period, the data range or the scheme and saves, so the assertions show which history counts.
 * With period on, supplier 8 stands at 30 of 100, below target, and gets the whole 100. Counting
 * all history, 8 has 1030 against 7's 70, so 7 gets it.
 */
package kd.mpscmm.msbd.quotamodel.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.quotamodel.business.helper.QuotaCalHelper;
import kd.mpscmm.msbd.quotamodel.example.QuotaExample;

/** Targets 50/50; purchase order history: supplier 7 70, supplier 8 30, and 8 1000 two years ago. */
class DynamicQuotaTest extends QuotaTestBase {
    private static final long DAY = 24L * 3600 * 1000;
    private DynamicObject rule;

    @BeforeEach
    void setUpHistory() {
        // Only one quota bill exists after setup, so the first loaded bill is the example's bill.
        DynamicObject bill = BusinessDataServiceHelper.load(QuotaExample.SOURCE_BILL, "id", null)[0];
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            row.set("quotarate", new BigDecimal("50"));
        }
        QuotaExample.save(bill);
        order("PO-1", 7L, "70", 1);
        order("PO-2", 8L, "30", 1);
        // 730 days back is about two years, old enough to drop out once period is on.
        order("PO-OLD", 8L, "1000", 730);
        // The rule stays unsaved here so that each test can change it before its single save.
        rule = referenceRule();
    }

    private void order(String billNo, Long supplierId, String qty, int daysAgo) {
        DynamicObject order = QuotaExample.record("pm_purorderbill", "billno", billNo, "org", QuotaExample.record("bos_org", "id", 10L),
            "biztime", new Date(System.currentTimeMillis() - daysAgo * DAY));
        DynamicObject row = order.getDynamicObjectCollection("entryentity").addNew();
        row.set("supplier", QuotaExample.record("bd_supplier", "id", supplierId));
        row.set("material", BusinessDataServiceHelper.loadSingle(100L, "bd_material"));
        row.set("baseqty", new BigDecimal(qty));
        QuotaExample.save(order);
    }

    private Map<String, Object> oneRow() {
        Map<String, Object> params = QuotaExample.params(schemeId);
        // Leaves only row1, for material 100, so the result holds one allotment to check.
        dataInfos(params).remove("row2");
        return params;
    }

    @Test
    void dynamicGivesAllToTheSupplierFurthestBelowItsTarget() {
        rule.set("period", true);
        QuotaExample.save(rule);

        assertEquals("8=100", allotments(QuotaCalHelper.getQuotaResult(oneRow()), "row1", 1));
    }

    @Test
    void dynamicCountsAllHistoryWithoutPeriodAndHonoursTheDataRange() {
        // Saved with period still false, so PO-OLD's 1000 counts: 7 has 70 and 8 has 1030, and 7
        // gets the 100.
        QuotaExample.save(rule);
        assertEquals("7=100", allotments(QuotaCalHelper.getQuotaResult(oneRow()), "row1", 1));

        // The data range filter drops PO-OLD, which brings supplier 8 back to 30 against 70, so 8
        // gets the 100.
        rule.getDynamicObjectCollection("entryentity").get(0).set("datarangejson_tag",
            "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"<>\",\"value\":\"PO-OLD\"}]}");
        QuotaExample.save(rule);
        assertEquals("8=100", allotments(QuotaCalHelper.getQuotaResult(oneRow()), "row1", 1));
    }

    @Test
    void laterRowSeesEarlierAllotmentOfTheSameCall() {
        rule.set("period", true);
        QuotaExample.save(rule);
        Map<String, Object> params = QuotaExample.params(schemeId);
        // row2 becomes a second request for 100 of material 100; after row1 gives 8 another 100, 8
        // stands at 130 against 70, so row2 goes to 7.
        dataInfos(params).get("row2").put("material", 100L);
        dataInfos(params).get("row2").put("baseQty", new BigDecimal("100"));

        Map<String, Object> result = QuotaCalHelper.getQuotaResult(params);
        assertEquals("8=100", allotments(result, "row1", 1));
        assertEquals("7=100", allotments(result, "row2", 1));
    }

    @Test
    void rowsOwnSupplierQuantityIsCountedAsHistory() {
        rule.set("period", true);
        QuotaExample.save(rule);
        Map<String, Object> params = oneRow();
        // The row's own 100 for supplier 8 adds to the history, 130 against 70, so supplier 7 is
        // chosen.
        Map<String, BigDecimal> supplierBaseQty = new HashMap<>(Collections.singletonMap("8", new BigDecimal("100")));
        dataInfos(params).get("row1").put("supplierBaseQty", supplierBaseQty);

        assertEquals("7=100", allotments(QuotaCalHelper.getQuotaResult(params), "row1", 1));

        params = oneRow();
        // A null quantity for supplier 8 adds nothing, so the result is the same as with no
        // supplierBaseQty.
        dataInfos(params).get("row1").put("supplierBaseQty", Collections.singletonMap("8", null));
        assertEquals("8=100", allotments(QuotaCalHelper.getQuotaResult(params), "row1", 1));
    }

    @Test
    void dateResultKeyIsLeftOutOfTheHistoryGrouping() {
        rule.set("period", true);
        QuotaExample.save(rule);
        DynamicObject scheme = scheme();
        // Adding validdate to the result keys leaves the outcome at 8=100, so the date key does
        // not split the history groups.
        schemeEntry(scheme).set("quotacalresultjson", "[\"supplier\",\"validdate\"]");
        QuotaExample.save(scheme);

        assertEquals("8=100", allotments(QuotaCalHelper.getQuotaResult(oneRow()), "row1", 1));
    }
}
