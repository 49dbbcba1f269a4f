/*
 * Tests three helpers without a full calculation. These are the quota category dimension split,
 * the union of match keys across scheme rows, and the ordering of dynamic quota rates.
 */
package kd.mpscmm.msbd.quotamodel.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.quotamodel.business.helper.QuotaCategoryHelper;
import kd.mpscmm.msbd.quotamodel.business.helper.QuotaSchemeHelper;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRateDTO;
import kd.mpscmm.msbd.quotamodel.example.QuotaExample;

class QuotaHelpersTest extends QuotaTestBase {

    @Test
    void quotaDimensionTakesOutMappedRatePriorityAndDateFields() {
        // An entity object with no field mapping to the quota model, used as the source of the
        // second category.
        DynamicObject unmapped = QuotaExample.save(QuotaExample.record("bos_entityobject", "id", "pm_unmapped", "number", "pm_unmapped"));
        // Condition and result JSON list entry-qualified fields, including priority, validdate and
        // quotarate, which the helper is expected to pull out of the plain dimensions.
        DynamicObject mapped = QuotaExample.save(QuotaExample.record("pm_quotacategory", "number", "CAT-1",
            "quotasrcentity", BusinessDataServiceHelper.loadSingle(QuotaExample.SOURCE_BILL, "bos_entityobject"),
            "condimension", "物料+优先级", "condimensionjson", "[\"entryentity.material\",\"entryentity.priority\"]",
            "resultdimension", "供应商+生效日期+配额比例",
            "resultdimensionjson", "[\"entryentity.supplier\",\"entryentity.validdate\",\"entryentity.quotarate\"]"));
        DynamicObject other = QuotaExample.save(QuotaExample.record("pm_quotacategory", "number", "CAT-2", "quotasrcentity", unmapped,
            "condimensionjson", "[\"org\"]", "resultdimensionjson", "[\"supplier\"]"));
        // No source entity and no dimensions at all.
        DynamicObject none = QuotaExample.save(QuotaExample.record("pm_quotacategory", "number", "CAT-3"));

        Map<Long, Map<String, Object>> dimensions = QuotaCategoryHelper.getQuotaDimension(new HashSet<>(Arrays.asList(mapped, other, none)));
        // Only the category whose source has a mapping comes back, so the categories with an
        // unmapped source or no source are left out.
        assertEquals(new HashSet<>(Arrays.asList(mapped.getPkValue())), dimensions.keySet());
        Map<String, Object> dimension = dimensions.get(mapped.getPkValue());
        // Priority is removed from the condition dimension, while conditiondimensionall keeps
        // every listed field.
        assertEquals(Arrays.asList("entryentity.material"), dimension.get("conditiondimension"));
        assertEquals(Arrays.asList("entryentity.material", "entryentity.priority"), dimension.get("conditiondimensionall"));
        // Validity and rate fields are dropped from the result dimension, while the full display
        // name is kept unchanged.
        assertEquals(Arrays.asList("entryentity.supplier"), dimension.get("resultdimension"));
        assertEquals("供应商+生效日期+配额比例", dimension.get("rsltdimensionallname"));
        // Both date fields are reported, even though invaliddate is absent from the category's
        // JSON and appears only among the mapping's columns.
        assertEquals("entryentity.validdate", dimension.get("validdate"));
        assertEquals("entryentity.invaliddate", dimension.get("invaliddate"));
    }

    @Test
    void matchKeysAreTheUnionOfTheSchemeRows() {
        DynamicObject scheme = scheme();
        // A second scheme row matching on supplier and org, added beside the example's material
        // and org row.
        DynamicObject second = scheme.getDynamicObjectCollection("calsettingentity").addNew();
        second.set("matchconditionjson", "[\"supplier\",\"org\"]");
        QuotaExample.save(scheme);

        // Duplicate keys across rows collapse, so the two rows give three keys.
        assertEquals(new HashSet<>(Arrays.asList("material", "org", "supplier")), QuotaSchemeHelper.queryMatchKey(schemeId));
        // An unknown scheme id gives an empty set rather than an error.
        assertTrue(QuotaSchemeHelper.queryMatchKey(-1L).isEmpty());
    }

    @Test
    void dynamicOrderPutsARateWithoutSurplusLastInItsPriority() {
        // Arguments are priority, result key and surplus: 7 and 8 share priority 1, 7 with no
        // surplus, and 9 has priority 0 with −5.
        List<QuotaRateDTO> rates = new ArrayList<>(Arrays.asList(QuotaRateDTO.acceptQuotaRate(1, "7", null),
            QuotaRateDTO.acceptQuotaRate(1, "8", new BigDecimal("5")), QuotaRateDTO.acceptQuotaRate(0, "9", new BigDecimal("-5"))));

        // Priority 0 goes first, and within priority 1 the rate without surplus, 7, falls behind
        // 8.
        assertEquals(Arrays.asList("9", "8", "7"), QuotaRateDTO.sortDynamicQuota(rates).stream().map(QuotaRateDTO::getRsltKey).collect(Collectors.toList()));
    }
}
