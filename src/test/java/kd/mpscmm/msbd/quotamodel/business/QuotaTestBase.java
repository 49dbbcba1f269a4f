/*
 * Each test starts from a cleared store holding the example's freshly saved setup. The helpers
 * load current copies of the scheme, its first row and its rule so that tests can change and save
 * them. They also read the nested parameter and result maps. referenceRule adds the purchase order
 * mapping that DynamicQuotaTest's history depends on.
 */
package kd.mpscmm.msbd.quotamodel.business;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.quotamodel.example.QuotaExample;

/** Each test starts from the example's stored setup. */
public abstract class QuotaTestBase {
    protected Long schemeId;

    @BeforeEach
    protected void setUpStore() {
        // Clearing first keeps records saved by one test from leaking into the next.
        Store.clear();
        schemeId = QuotaExample.saveSetup();
    }

    /**
     * Loads a fresh copy, so changes only take effect after QuotaExample.save.
     */
    protected DynamicObject scheme() {
        return BusinessDataServiceHelper.loadSingle(schemeId, "msbd_quotascheme");
    }

    protected DynamicObject schemeEntry(DynamicObject scheme) {
        // The example scheme has one row, so index 0 is that row.
        return scheme.getDynamicObjectCollection("calsettingentity").get(0);
    }

    protected DynamicObject rule() {
        // Reloads the rule by the id the scheme row references, giving an editable full copy.
        return BusinessDataServiceHelper.loadSingle(schemeEntry(scheme()).getDynamicObject("quotacalrule").getPkValue(), "msbd_quotacalrule");
    }

    /** Saves the rule with the preset algorithm of that id and the given result adjustment. */
    protected DynamicObject useAlgorithm(long algorithmId, boolean resultAdjust) {
        DynamicObject rule = rule();
        // Preset ids in use: 1 fixed ratio, 2 highest ratio, 3 dynamic.
        rule.set("algorithm", BusinessDataServiceHelper.loadSingle(algorithmId, "msbd_quotaalgorithm"));
        rule.set("resultadjust", resultAdjust);
        return QuotaExample.save(rule);
    }

    /**
     * Makes the rule a history reference (the preset dynamic algorithm) with one reference row:
     * purchase orders through their enabled mapping to msbd_refermodel. Returns the rule unsaved.
     */
    protected DynamicObject referenceRule() {
        DynamicObject orders = QuotaExample.save(QuotaExample.record("bos_entityobject", "id", "pm_purorderbill", "number", "pm_purorderbill"));
        DynamicObject referModel = QuotaExample.save(QuotaExample.record("bos_entityobject", "id", "msbd_refermodel", "number", "msbd_refermodel"));
        // The reference model needs supplier, material, org, base quantity and a date; the date is
        // taken from the order's biztime.
        DynamicObject mapping = QuotaExample.save(QuotaExample.mapping(orders, referModel, new String[][] {
            {"supplier", "entryentity.supplier"}, {"material", "entryentity.material"}, {"org", "org"},
            {"baseqty", "entryentity.baseqty"}, {"date", "biztime"}}));
        // This saves the rule once with algorithm 3, but the reference row added next is not saved
        // yet.
        DynamicObject rule = useAlgorithm(3L, false);
        DynamicObject reference = rule.getDynamicObjectCollection("entryentity").addNew();
        reference.set("datasource", orders);
        reference.set("datamapping", mapping);
        return rule;
    }

    /** Makes the scheme match on these keys only. */
    protected void matchOn(String keysJson) {
        DynamicObject scheme = scheme();
        // A null keysJson clears the match keys, so every quota row matches.
        schemeEntry(scheme).set("matchconditionjson", keysJson);
        QuotaExample.save(scheme);
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Map<String, Object>> dataInfos(Map<String, Object> params) {
        // The inner maps are the same objects the params hold, so edits through them change the
        // request.
        return (Map<String, Map<String, Object>>) params.get("dataInfos");
    }

    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> details(Map<String, Object> result, String dataKey) {
        // Details are matched by dataKey, and a row can have more than one detail.
        return ((List<Map<String, Object>>) result.get("quotaRecordDetails")).stream()
            .filter(d -> dataKey.equals(d.get("dataKey"))).collect(Collectors.toList());
    }

    /** The row's allotments of a priority, as "supplier=qty,…". */
    @SuppressWarnings("unchecked")
    protected static String allotments(Map<String, Object> result, String dataKey, int priority) {
        // Reads the first detail's calculated allotments, keyed by priority.
        Map<Integer, List<Map<String, Object>>> infos =
            (Map<Integer, List<Map<String, Object>>>) details(result, dataKey).get(0).get("quotaCalculateResultInfos");
        // stripTrailingZeros makes 30.00 print as "30", so quantities compare regardless of scale.
        return infos.get(priority).stream().map(row -> row.get("supplier") + "="
            + ((BigDecimal) row.get("srcAdjustBaseQty")).stripTrailingZeros().toPlainString()).collect(Collectors.joining(","));
    }
}
