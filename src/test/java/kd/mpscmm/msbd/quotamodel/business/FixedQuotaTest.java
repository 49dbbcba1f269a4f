package kd.mpscmm.msbd.quotamodel.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.quotamodel.business.helper.QuotaCalHelper;
import kd.mpscmm.msbd.quotamodel.example.QuotaExample;

class FixedQuotaTest {
    private Long schemeId;

    @BeforeEach
    void setUp() {
        Store.clear();
        schemeId = QuotaExample.saveSetup();
    }

    /** The allotted quantity of each supplier of the row's first priority, as "supplier=qty". */
    @SuppressWarnings("unchecked")
    static String allotments(Map<String, Object> result, String dataKey, int priority) {
        Map<String, Object> detail = QuotaQueryTest.details(result, dataKey).get(0);
        Map<Integer, List<Map<String, Object>>> infos =
            (Map<Integer, List<Map<String, Object>>>) detail.get("quotaCalculateResultInfos");
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> row : infos.get(priority)) {
            sb.append(sb.length() == 0 ? "" : ",").append(row.get("supplier")).append('=')
                .append(((BigDecimal) row.get("srcAdjustBaseQty")).stripTrailingZeros().toPlainString());
        }
        return sb.toString();
    }

    @Test
    void fixedRatioSplitsByRateAndReportsRowsWithoutQuota() {
        Map<String, Object> result = QuotaCalHelper.getQuotaResult(QuotaExample.params(schemeId));

        assertEquals(true, result.get("success"));
        assertEquals("7=30,8=70", allotments(result, "row1", 1));
        Map<String, Object> row2 = QuotaQueryTest.details(result, "row2").get(0);
        assertEquals(false, row2.get("dataSuccess"));
        assertEquals("配额条件不符合或者配额来源中未查询到配额信息。", row2.get("recordDetail"));
    }

    @Test
    void fixedRatioRoundsByUnitPrecisionAndLastRowTakesTheRest() {
        DynamicObject unit = BusinessDataServiceHelper.loadSingle(200L, "bd_measureunits");
        unit.set("precision", 0);
        unit.set("precisionaccount", "3");
        QuotaExample.save(unit);
        Map<String, Object> params = QuotaExample.params(schemeId);
        ((Map<String, Map<String, Object>>) params.get("dataInfos")).get("row1").put("baseQty", new BigDecimal("7"));

        assertEquals("7=3,8=4", allotments(QuotaCalHelper.getQuotaResult(params), "row1", 1));
    }
}
