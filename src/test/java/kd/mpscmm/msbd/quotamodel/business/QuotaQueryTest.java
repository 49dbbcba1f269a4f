/*
 * Tests the quota query, which returns the matched source rows grouped by priority without
 * allotting quantities. It also covers Java serialization of the query record, a scheme row
 * without match keys, and the checks on a missing, unknown or disabled scheme.
 */
package kd.mpscmm.msbd.quotamodel.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.quotamodel.business.helper.QuotaCalHelper;
import kd.mpscmm.msbd.quotamodel.business.service.QuotaService;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaCalInParam;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRecordInfo;
import kd.mpscmm.msbd.quotamodel.example.QuotaExample;

class QuotaQueryTest extends QuotaTestBase {

    @Test
    @SuppressWarnings("unchecked")
    void queryReturnsMatchedSourceRowsByPriority() {
        // getQuota only queries, so each detail carries quotaQueryResultInfos rather than
        // calculated allotments.
        Map<String, Object> result = QuotaCalHelper.getQuota(QuotaExample.params(schemeId));

        assertEquals(true, result.get("success"));
        // The matched source rows come keyed by priority, and each is a map of quota model
        // columns.
        Map<Integer, List<Map<String, Object>>> infos =
            (Map<Integer, List<Map<String, Object>>>) details(result, "row1").get(0).get("quotaQueryResultInfos");
        // Supplier ids come back as Long values, in the bill's entry order.
        assertEquals(Arrays.asList(7L, 8L), infos.get(1).stream().map(r -> r.get("supplier")).collect(Collectors.toList()));
        // Row2 (material 101) matches nothing, so it gets a not-found detail instead of results.
        assertTrue(details(result, "row2").stream().anyMatch(d -> "配额来源中未查询到配额信息。".equals(d.get("recordDetail"))));
    }

    @Test
    void queryRecordWithItsDetailsSerializes() throws Exception {
        // Calls the service directly with the typed parameter object that the helper's map input
        // stands for.
        QuotaCalInParam queryInfo = new QuotaCalInParam();
        queryInfo.setQuotaSchemeID(schemeId);
        queryInfo.setDataInfos(dataInfos(QuotaExample.params(schemeId)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writing the record with ObjectOutputStream requires it and every object it reaches,
        // details included, to be serializable.
        new ObjectOutputStream(bytes).writeObject(QuotaService.quotaQuery(queryInfo));

        QuotaRecordInfo record = (QuotaRecordInfo) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("row1", record.getQuotaRecordDetails().get(0).getDataKey());
    }

    @Test
    @SuppressWarnings("unchecked")
    void schemeEntryWithoutMatchConditionMatchesEveryQuotaRow() {
        // A null match key list drops every condition, so row2's material 101 is no longer
        // compared.
        matchOn(null);
        Map<String, Object> result = QuotaCalHelper.getQuota(QuotaExample.params(schemeId));

        assertEquals(true, result.get("success"));
        Map<Integer, List<Map<String, Object>>> infos =
            (Map<Integer, List<Map<String, Object>>>) details(result, "row2").get(0).get("quotaQueryResultInfos");
        // Both of the bill's quota rows match row2 once there is no condition.
        assertEquals(2, infos.get(1).size());
    }

    @Test
    void queryRefusesMissingUnknownOrDisabledScheme() {
        Map<String, Object> params = QuotaExample.params(schemeId);
        // Without quotaSchemeID the call fails before any lookup and reports the required-field
        // message.
        params.remove("quotaSchemeID");
        Map<String, Object> result = QuotaCalHelper.getQuota(params);
        assertEquals(false, result.get("success"));
        assertEquals("参数“配额应用方案ID”为必填项，不能为空。", result.get("detail"));

        // Id −1 matches no stored scheme.
        assertFalse((Boolean) QuotaCalHelper.getQuota(QuotaExample.params(-1L)).get("success"));

        DynamicObject scheme = scheme();
        // enable "0" is not the enabled code "1", so the stored scheme is refused.
        scheme.set("enable", "0");
        QuotaExample.save(scheme);
        assertFalse((Boolean) QuotaCalHelper.getQuota(QuotaExample.params(schemeId)).get("success"));
    }
}
