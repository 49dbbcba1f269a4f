/*
 * Builds a small quota setup, stores it, and prints the quota query and quota calculation for two
 * requested rows. saveSetup stores the records in dependency order: unit, materials, entity
 * objects, mapping, quota bill, rule, then the scheme that points at them. It returns the scheme
 * id, which params then embeds in each request. record and save are shared builders that the tests
 * reuse to change the stored setup.
 */
package kd.mpscmm.msbd.quotamodel.example;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.mpscmm.msbd.quotamodel.business.helper.QuotaCalHelper;

/**
 * Plays the host: stores a small quota setup through the stand-in (a quota source bill for org 10
 * with suppliers 7 and 8 of material 100 at 30% and 70%, its mapping to msbd_quotamodel, a scheme
 * matching on material and org, a fixed-ratio rule), then queries and calculates quotas for two
 * rows, the second for material 101, which has no quota.
 */
public class QuotaExample {
    /**
     * Entity number of the quota source bill, used both as the bill's entity and as the
     * bos_entityobject id and number the scheme points at.
     */
    public static final String SOURCE_BILL = "pm_quotasrcbill";
    /**
     * Milliseconds in one day, used to place validity dates relative to now.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Pairs of {quota model column, source bill column}; entry fields are addressed as
     * "entryentity.field", while org sits on the bill header.
     */
    private static final String[][] QUOTA_COLUMNS = {{"supplier", "entryentity.supplier"},
        {"material", "entryentity.material"}, {"org", "org"}, {"quotarate", "entryentity.quotarate"},
        {"priority", "entryentity.priority"}, {"validdate", "entryentity.validdate"},
        {"invaliddate", "entryentity.invaliddate"}};

    public static void main(String[] args) {
        // Raising the root logger to WARNING keeps framework info logs out of the printed results.
        Logger.getLogger("").setLevel(Level.WARNING);
        // The scheme id must exist before either call, because params carries it as quotaSchemeID.
        Long schemeId = saveSetup();
        System.out.println("getQuota: " + QuotaCalHelper.getQuota(params(schemeId)));
        System.out.println("getQuotaResult: " + QuotaCalHelper.getQuotaResult(params(schemeId)));
    }

    /** Stores the setup and returns the quota scheme id. */
    public static Long saveSetup() {
        // Precision 2 with precisionaccount "1" makes allotments round half-up to two decimals, as
        // read by BillQuantityHelper.
        DynamicObject unit = save(record("bd_measureunits", "id", 200L, "number", "pcs", "precision", 2, "precisionaccount", "1"));
        DynamicObject material = save(record("bd_material", "id", 100L, "number", "M-100", "baseunit", unit));
        // Material 101 shares the unit but gets no quota row, so the second requested row finds
        // nothing.
        save(record("bd_material", "id", 101L, "number", "M-101", "baseunit", unit));
        DynamicObject sourceBill = save(record("bos_entityobject", "id", SOURCE_BILL, "number", SOURCE_BILL));
        DynamicObject quotaModel = save(record("bos_entityobject", "id", "msbd_quotamodel", "number", "msbd_quotamodel"));
        // The mapping's number comes out as "pm_quotasrcbill-msbd_quotamodel".
        DynamicObject mapping = save(mapping(sourceBill, quotaModel, QUOTA_COLUMNS));

        // The bill's org is the same id 10 that each requested row carries, so the org match
        // condition holds.
        DynamicObject bill = record(SOURCE_BILL, "billno", "QUOTA-001", "org", record("bos_org", "id", 10L));
        quotaRow(bill, 7L, material, "30");
        quotaRow(bill, 8L, material, "70");
        save(bill);

        // Algorithm 1 is the preset loaded by id; resultadjust and period both start false, and
        // the tests switch them per case.
        DynamicObject rule = save(record("msbd_quotacalrule", "number", "RULE-001", "enable", "1", "status", "C",
            "algorithm", BusinessDataServiceHelper.loadSingle(1L, "msbd_quotaalgorithm"),
            "resultadjust", false, "period", false));
        // enable "1" and status "C" are the EnableStatusEnum.ENABLE and BillStatusEnum.AUDIT
        // codes.
        DynamicObject scheme = record("msbd_quotascheme", "number", "SCHEME-001", "enable", "1", "status", "C");
        DynamicObject entry = scheme.getDynamicObjectCollection("calsettingentity").addNew();
        entry.set("quotasource", sourceBill);
        entry.set("quotamapping", mapping);
        // The caption is for display; the JSON on the next line lists the keys that matching
        // reads.
        entry.set("matchcondition", "物料+采购组织");
        entry.set("matchconditionjson", "[\"material\",\"org\"]");
        entry.set("quotacalrule", rule);
        entry.set("quotacalresult", "供应商");
        entry.set("quotacalresultjson", "[\"supplier\"]");
        // Priority 1 is the key the calculated allotments are grouped under in the result.
        entry.set("priority", 1);
        // save comes first so that getPkValue returns the id assigned to the stored scheme.
        return (Long) save(scheme).getPkValue();
    }

    /** An enabled field mapping; each column pair is {target column, source column}. */
    public static DynamicObject mapping(DynamicObject source, DynamicObject target, String[][] columns) {
        // Both records must already carry a number, since the mapping's number joins the two with
        // "-".
        DynamicObject mapping = record("sbs_billfieldmapping", "number", source.getString("number") + "-" + target.getString("number"),
            "sourcebill", source, "targetobj", target, "isenable", true);
        for (String[] column : columns) {
            DynamicObject row = mapping.getDynamicObjectCollection("colsmap").addNew();
            row.set("targetobjcol", column[0]);
            row.set("sourcebillcol", column[1]);
        }
        return mapping;
    }

    /** A quota row of priority 1, valid from yesterday for a year. */
    public static DynamicObject quotaRow(DynamicObject bill, Long supplierId, DynamicObject material, String rate) {
        // Each call appends one more row to the bill's entry collection, so rows keep their call
        // order: supplier 7 first, then 8.
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("supplier", record("bd_supplier", "id", supplierId));
        row.set("material", material);
        row.set("quotarate", new BigDecimal(rate));
        row.set("priority", 1);
        // The validity window runs from one day before now to 365 days after, so a row made now is
        // valid at once.
        row.set("validdate", new Date(System.currentTimeMillis() - DAY));
        row.set("invaliddate", new Date(System.currentTimeMillis() + 365 * DAY));
        return row;
    }

    /** The call's input: 100 units of material 100 and 50 of material 101, both for org 10. */
    public static Map<String, Object> params(Long schemeId) {
        // LinkedHashMap keeps row1 ahead of row2, and calculation order matters when a later row
        // sees an earlier row's allotment.
        Map<String, Map<String, Object>> dataInfos = new LinkedHashMap<>();
        dataInfos.put("row1", row(100L, "100"));
        dataInfos.put("row2", row(101L, "50"));
        Map<String, Object> params = new HashMap<>();
        params.put("quotaSchemeID", schemeId);
        params.put("dataInfos", dataInfos);
        return params;
    }

    /**
     * One requested row: material id, org 10 and the base quantity as an exact BigDecimal.
     */
    private static Map<String, Object> row(Long materialId, String baseQty) {
        Map<String, Object> row = new HashMap<>();
        row.put("material", materialId);
        row.put("org", 10L);
        row.put("baseQty", new BigDecimal(baseQty));
        return row;
    }

    /**
     * values alternate property name and value, so ("a", 1, "b", 2) sets a=1 and b=2; an odd count
     * fails on values[i + 1], and a name that is not a String fails the cast.
     */
    public static DynamicObject record(String entity, Object... values) {
        DynamicObject obj = new DynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /**
     * Returns the same object it saved, so a call can be nested inside another record or
     * assignment.
     */
    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
