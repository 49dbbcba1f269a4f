package kd.mpscmm.msbd.quotamodel.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.quotamodel.business.helper.QuotaCalHelper;
import kd.mpscmm.msbd.quotamodel.example.QuotaExample;

class QuotaQueryTest extends QuotaTestBase {

    @Test
    @SuppressWarnings("unchecked")
    void queryReturnsMatchedSourceRowsByPriority() {
        Map<String, Object> result = QuotaCalHelper.getQuota(QuotaExample.params(schemeId));

        assertEquals(true, result.get("success"));
        Map<Integer, List<Map<String, Object>>> infos =
            (Map<Integer, List<Map<String, Object>>>) details(result, "row1").get(0).get("quotaQueryResultInfos");
        assertEquals(Arrays.asList(7L, 8L), infos.get(1).stream().map(r -> r.get("supplier")).collect(Collectors.toList()));
        assertTrue(details(result, "row2").stream().anyMatch(d -> "配额来源中未查询到配额信息。".equals(d.get("recordDetail"))));
    }

    @Test
    void queryRefusesMissingUnknownOrDisabledScheme() {
        Map<String, Object> params = QuotaExample.params(schemeId);
        params.remove("quotaSchemeID");
        Map<String, Object> result = QuotaCalHelper.getQuota(params);
        assertEquals(false, result.get("success"));
        assertEquals("参数“配额应用方案ID”为必填项，不能为空。", result.get("detail"));

        assertFalse((Boolean) QuotaCalHelper.getQuota(QuotaExample.params(-1L)).get("success"));

        DynamicObject scheme = scheme();
        scheme.set("enable", "0");
        QuotaExample.save(scheme);
        assertFalse((Boolean) QuotaCalHelper.getQuota(QuotaExample.params(schemeId)).get("success"));
    }
}
