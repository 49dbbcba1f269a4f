/*
 * Tests the highest-ratio algorithm, preset id 2, which gives a row's whole quantity to a single
 * supplier.
 */
package kd.mpscmm.msbd.quotamodel.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.quotamodel.business.helper.QuotaCalHelper;
import kd.mpscmm.msbd.quotamodel.example.QuotaExample;

class HighestQuotaTest extends QuotaTestBase {

    @Test
    void highestRatioGivesAllToTheHighestRate() {
        // Switches the saved rule to algorithm 2 with result adjustment off.
        useAlgorithm(2L, false);

        // Supplier 8 has 70% against 7's 30%, so it takes all 100.
        assertEquals("8=100", allotments(QuotaCalHelper.getQuotaResult(QuotaExample.params(schemeId)), "row1", 1));
    }

    @Test
    void highestRatioTieGoesToTheFirstRow() {
        useAlgorithm(2L, false);
        DynamicObject bill = BusinessDataServiceHelper.load(QuotaExample.SOURCE_BILL, "id", null)[0];
        // Entry index 1 is supplier 8's row; dropping it to 30 ties both rates, and the first row,
        // supplier 7, wins.
        bill.getDynamicObjectCollection("entryentity").get(1).set("quotarate", new BigDecimal("30"));
        QuotaExample.save(bill);

        assertEquals("7=100", allotments(QuotaCalHelper.getQuotaResult(QuotaExample.params(schemeId)), "row1", 1));
    }
}
