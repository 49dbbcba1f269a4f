/*
 * Tests the scheme's quota range filter, the validity dates of quota definitions, and the checks
 * on a scheme row's rule and algorithm before calculation. Each expired-definition test stores a
 * second bill whose only row has just expired and expects the example's 30/70 split unchanged.
 */
package kd.mpscmm.msbd.quotamodel.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.quotamodel.business.helper.QuotaCalHelper;
import kd.mpscmm.msbd.quotamodel.example.QuotaExample;

/** The scheme's quota range, the definitions' validity, and the checks before calculation. */
class QuotaRangeTest extends QuotaTestBase {

    @Test
    void quotaRangeKeepsOtherSourceRowsOut() {
        DynamicObject scheme = scheme();
        // The range keeps only source rows whose entry supplier is 8.
        schemeEntry(scheme).set("quotarangejson_tag",
            "{\"filterRow\":[{\"fieldName\":\"entryentity.supplier\",\"compareType\":\"=\",\"value\":\"8\"}]}");
        QuotaExample.save(scheme);

        // Only supplier 8's 70% row survives the filter, and it receives the whole 100.
        assertEquals("8=100", allotments(QuotaCalHelper.getQuotaResult(QuotaExample.params(schemeId)), "row1", 1));
    }

    /** A newer quota bill whose only definition, supplier 9 at 100%, expired yesterday. */
    private void saveExpiredBill() {
        // Same org and material 100 as the example bill, so it would match if its row were still
        // valid.
        DynamicObject bill = QuotaExample.record(QuotaExample.SOURCE_BILL, "billno", "QUOTA-002", "org", QuotaExample.record("bos_org", "id", 10L));
        QuotaExample.quotaRow(bill, 9L, BusinessDataServiceHelper.loadSingle(100L, "bd_material"), "100")
            .set("invaliddate", new Date(System.currentTimeMillis() - 1000));
        QuotaExample.save(bill);
    }

    @Test
    void expiredDefinitionIsNotUsedOnTheGroupedPath() {
        saveExpiredBill();

        // With the default material and org match keys, the expired row is excluded and the split
        // stays 30/70.
        assertEquals("7=30,8=70", allotments(QuotaCalHelper.getQuotaResult(QuotaExample.params(schemeId)), "row1", 1));
    }

    @Test
    void expiredDefinitionIsNotUsedOnThePerRowPath() {
        saveExpiredBill();
        // Matching on validdate alone sends the calculation down the per-row path.
        matchOn("[\"validdate\"]");

        assertEquals("7=30,8=70", allotments(QuotaCalHelper.getQuotaResult(QuotaExample.params(schemeId)), "row1", 1));
    }

    @Test
    void calculationRefusesSchemeRowWithoutRuleOrWithDisabledAlgorithm() {
        // Algorithm 1 is the one the example rule uses; disabling it leaves the rule without a
        // usable algorithm.
        DynamicObject algorithm = BusinessDataServiceHelper.loadSingle(1L, "msbd_quotaalgorithm");
        algorithm.set("enable", "0");
        QuotaExample.save(algorithm);
        Map<String, Object> result = QuotaCalHelper.getQuotaResult(QuotaExample.params(schemeId));
        assertEquals(false, result.get("success"));
        // The message names the scheme's number and the scheme row, 1, that failed the check.
        assertEquals("传入参数中配额应用方案“SCHEME-001”，第“1”行中“配额计算规则中配额算法未找到或未启用。”。", result.get("detail"));

        DynamicObject scheme = scheme();
        // A scheme row with no rule fails before its algorithm is looked at.
        schemeEntry(scheme).set("quotacalrule", null);
        QuotaExample.save(scheme);
        assertEquals("传入参数中配额应用方案“SCHEME-001”，第“1”行中“配额计算规则为空。”。",
            QuotaCalHelper.getQuotaResult(QuotaExample.params(schemeId)).get("detail"));
    }
}
