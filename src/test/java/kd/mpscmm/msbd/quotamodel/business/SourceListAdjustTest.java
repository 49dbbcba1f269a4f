/*
 * Checks how source-list entries change the quantities that QuotaCalHelper.getQuotaResult allots
 * to suppliers. Each test stores entries through sourceList, builds request rows through rows,
 * runs the calculation, and compares the allotment text found by row key and index through
 * allotments. The base class supplies the scheme, the algorithm choice and the match setting, so
 * each test calls useAlgorithm or matchOn before it calculates.
 */
package kd.mpscmm.msbd.quotamodel.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.quotamodel.business.helper.QuotaCalHelper;
import kd.mpscmm.msbd.quotamodel.example.QuotaExample;

class SourceListAdjustTest extends QuotaTestBase {
    /**
     * One day in milliseconds, kept as a long so that validDays * DAY is computed in long
     * arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /** An enabled, audited source-list entry of org 10 and material 100, valid from yesterday. */
    private void sourceList(Long supplierId, String max, String min, String packing, String frozenStatus, int validDays) {
        // max, min and packing are decimal strings for the entry's bill quantity limits and pack
        // size. validDays sets the expiry relative to now, so -1 gives an entry that expired
        // yesterday.
        DynamicObject list = QuotaExample.record("pm_sourcelist", "org", QuotaExample.record("bos_org", "id", 10L),
            "supplier", QuotaExample.record("bd_supplier", "id", supplierId), "enable", "1", "status", "C");
        DynamicObject entry = list.getDynamicObjectCollection("entryentity").addNew();
        entry.set("material", QuotaExample.record("bd_material", "id", 100L, "masterid", QuotaExample.record("bd_material", "id", 100L)));
        entry.set("frozenstatus", frozenStatus);
        entry.set("effectdate", new Date(System.currentTimeMillis() - DAY));
        entry.set("expirydate", new Date(System.currentTimeMillis() + validDays * DAY));
        entry.set("maxbillbaseqty", new BigDecimal(max));
        entry.set("minbillbaseqty", new BigDecimal(min));
        entry.set("packingbaseqty", new BigDecimal(packing));
        QuotaExample.save(list);
    }

    private Map<String, Object> rows(String... quantities) {
        Map<String, Object> params = QuotaExample.params(schemeId);
        // Clears the rows the params arrive with, so the calculation sees only the quantities
        // given here.
        dataInfos(params).clear();
        for (String qty : quantities) {
            Map<String, Object> row = new HashMap<>();
            row.put("material", 100L);
            row.put("org", 10L);
            row.put("baseQty", new BigDecimal(qty));
            // Each row is keyed "q" plus its quantity text, which is the key the tests pass to
            // allotments; a repeated quantity would overwrite the earlier row.
            dataInfos(params).put("q" + qty, row);
        }
        return params;
    }

    @Test
    void sourceListCapsRaisesAndPacksOnTheGroupedPath() {
        useAlgorithm(2L, true);
        sourceList(8L, "100", "10", "10", "A", 30);

        // With max 100, min 10 and pack 10, supplier 8 gets these amounts: 150 is cut to the
        // maximum 100, 5 is raised to the minimum 10, and 25 is rounded up to the next pack
        // multiple, 30.
        Map<String, Object> result = QuotaCalHelper.getQuotaResult(rows("150", "5", "25"));
        assertEquals("8=100", allotments(result, "q150", 1));
        assertEquals("8=10", allotments(result, "q5", 1));
        assertEquals("8=30", allotments(result, "q25", 1));
    }

    @Test
    void frozenOrExpiredEntryLeavesTheQuantityOnBothPaths() {
        useAlgorithm(2L, true);
        // Neither entry applies: the first is stored with frozen status B instead of A, and the
        // second expired yesterday, so 150 passes through unadjusted.
        sourceList(8L, "100", "10", "10", "B", 30);
        sourceList(8L, "100", "10", "10", "A", -1);

        assertEquals("8=150", allotments(QuotaCalHelper.getQuotaResult(rows("150")), "q150", 1));
        // Repeats the check after matchOn, which the per-row test uses to reach the other
        // calculation path.
        matchOn("[\"validdate\"]");
        assertEquals("8=150", allotments(QuotaCalHelper.getQuotaResult(rows("150")), "q150", 1));
    }

    @Test
    void sourceListIsQueriedPerAllotmentOnThePerRowPath() {
        useAlgorithm(2L, true);
        matchOn("[\"validdate\"]");
        sourceList(8L, "100", "10", "10", "A", 30);

        // With the validdate match in place, the active entry still caps 150 at its maximum of
        // 100.
        assertEquals("8=100", allotments(QuotaCalHelper.getQuotaResult(rows("150")), "q150", 1));
    }

    @Test
    void fixedRatioPassesWhatAdjustmentLeavesToTheNextPriority() {
        useAlgorithm(1L, true);
        // Gives the second source-bill entry priority 2, so the bill holds two priorities for the
        // fixed-ratio algorithm.
        DynamicObject bill = BusinessDataServiceHelper.load(QuotaExample.SOURCE_BILL, "id", null)[0];
        bill.getDynamicObjectCollection("entryentity").get(1).set("priority", 2);
        QuotaExample.save(bill);
        sourceList(7L, "60", "0", "0", "A", 30);

        Map<String, Object> result = QuotaCalHelper.getQuotaResult(rows("100"));
        // Supplier 7 is capped at 60 of the 100, and the 40 it could not take shows up under index
        // 2 for supplier 8.
        assertEquals("7=60", allotments(result, "q100", 1));
        assertEquals("8=40", allotments(result, "q100", 2));
    }

    @Test
    void orgMappedFromAnotherColumnStillFindsTheSourceList() {
        DynamicObject bill = BusinessDataServiceHelper.load(QuotaExample.SOURCE_BILL, "id", null)[0];
        // Moves the org value into purorg and empties org, then points the mapping row that
        // targets org at purorg, so the calculation can reach the org only through the mapping.
        bill.set("purorg", bill.get("org"));
        bill.set("org", null);
        QuotaExample.save(bill);
        DynamicObject mapping = BusinessDataServiceHelper.load("sbs_billfieldmapping", "id", null)[0];
        mapping.getDynamicObjectCollection("colsmap").stream().filter(row -> "org".equals(row.getString("targetobjcol")))
            .forEach(row -> row.set("sourcebillcol", "purorg"));
        QuotaExample.save(mapping);
        sourceList(7L, "7", "7", "0", "A", 30);
        useAlgorithm(1L, true);
        // Supplier 7's entry has both max and min at 7, which fixes its share at 7; supplier 8
        // carries the other 13 of the 20.
        assertEquals("7=7,8=13", allotments(QuotaCalHelper.getQuotaResult(rows("20")), "q20", 1));

        sourceList(8L, "9", "0", "0", "A", 30);
        useAlgorithm(2L, true);
        // A second entry, for supplier 8 with maximum 9, then caps algorithm 2's allotment of 20
        // at 9.
        assertEquals("8=9", allotments(QuotaCalHelper.getQuotaResult(rows("20")), "q20", 1));
    }
}
