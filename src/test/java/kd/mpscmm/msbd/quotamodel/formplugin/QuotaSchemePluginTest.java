/*
 * Tests the quota scheme form, whose fields include a quota source, its mapping, a category,
 * match-condition and result dimensions, and a range filter. As on the category form, opening
 * rebuilds captions from stored JSON and each picker writes JSON and caption together. These
 * pickers, however, list the mapping's target fields rather than the source bill's own fields.
 * Changing the source refills the mapping and clears the fields tied to the old source, and
 * lookups and pickers are refused until both a source and its mapping are set.
 */
package kd.mpscmm.msbd.quotamodel.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.DataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.quotamodel.business.QuotaTestBase;
import kd.mpscmm.msbd.quotamodel.example.QuotaExample;

class QuotaSchemePluginTest extends QuotaTestBase {

    private static List<String> ids(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    private static DynamicObject entity(String number) {
        // Stores an entity record whose id and number both equal the given number, so that it can
        // be chosen as a quota source.
        return QuotaExample.save(QuotaExample.record("bos_entityobject", "id", number, "number", number));
    }

    @Test
    void openingRebuildsTheCaptionsAndLeavesTheFormUnchanged() {
        DynamicObject scheme = scheme();
        DynamicObject entry = schemeEntry(scheme);
        // Meaningless captions are saved so the test can see that opening replaces them from the
        // JSON fields.
        entry.set("matchcondition", "x");
        entry.set("quotacalresult", "y");
        entry.set("quotarange", "z");
        entry.set("quotarangejson_tag", DataRangePluginTest.SUPPLIER_8);
        QuotaExample.save(scheme);

        IDataModel model = FormView.open("msbd_quotascheme", schemeId).getModel();
        assertEquals("物料+采购组织", model.getValue("matchcondition"));
        assertEquals("供应商", model.getValue("quotacalresult"));
        // The range caption comes from SUPPLIER_8, the same JSON that the range page produces.
        assertEquals("供应商 = 8", model.getValue("quotarange"));
        assertFalse(model.getDataChanged());
    }

    @Test
    void pickersOfferTheMappedFieldsAndWriteTheChoice() {
        FormView form = FormView.open("msbd_quotascheme", schemeId);
        form.click("matchcondition");
        TreeView tree = form.getChild().getControl("tree");
        // The tree holds the mapping's target fields as flat ids such as material, not entryentity
        // paths, and the stored keys come pre-checked.
        assertEquals(Arrays.asList("material", "org", "validdate", "invaliddate"), ids(tree.getRoot().getChildren()));
        assertEquals(new HashSet<>(Arrays.asList("material", "org")), new HashSet<>(tree.getTreeState().getCheckedNodeIds()));
        form.getChild().click("cancel");
        // Cancel leaves the stored JSON as it was.
        assertEquals("[\"material\",\"org\"]", form.getModel().getValue("matchconditionjson"));

        form.click("quotacalresult");
        tree = form.getChild().getControl("tree");
        // Material and org, already used as match conditions, are left out of the result picker.
        assertEquals(Arrays.asList("supplier", "validdate", "invaliddate"), ids(tree.getRoot().getChildren()));
        tree.checkNode(tree.getRoot().getTreeNode("invaliddate"));
        form.getChild().click("ok");
        assertEquals("供应商+失效日期", form.getModel().getValue("quotacalresult"));
        // The checked invaliddate is appended after the stored supplier, in both the caption and
        // the JSON.
        assertEquals("[\"supplier\",\"invaliddate\"]", form.getModel().getValue("quotacalresultjson"));
    }

    @Test
    void rangePageOpensOnTheSourceBillAndWritesTheFilter() {
        FormView form = FormView.open("msbd_quotascheme", schemeId);
        form.click("quotarange");
        FilterGrid grid = form.getChild().getControl("filtergridap");
        // The range grid opens on the source bill itself, not on the mapping's target.
        assertEquals(QuotaExample.SOURCE_BILL, grid.getEntityNumber());
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(new SimpleFilterRow("entryentity.supplier", "=", "8"));
        grid.SetValue(condition);
        form.getChild().click("btnok");

        assertEquals("供应商 = 8", form.getModel().getValue("quotarange"));
        // Ok writes the JSON in exactly the form of SUPPLIER_8, so the round trip leaves it
        // unchanged.
        assertEquals(DataRangePluginTest.SUPPLIER_8, form.getModel().getValue("quotarangejson_tag"));
    }

    @Test
    void clearingCaptionsAndChangingTheSourceClearTheRow() {
        FormView form = FormView.open("msbd_quotascheme", schemeId);
        IDataModel model = form.getModel();
        // An empty caption counts as cleared and empties its JSON.
        model.setValue("matchcondition", "");
        assertNull(model.getValue("matchconditionjson"));

        DynamicObject orders = entity("pm_purorderbill");
        // A mapping from the new source to msbd_quotamodel, so that choosing this source has a
        // mapping to find.
        DynamicObject mapping = QuotaExample.save(QuotaExample.mapping(orders,
            QuotaExample.record("bos_entityobject", "id", "msbd_quotamodel", "number", "msbd_quotamodel"), new String[][] {{"supplier", "entryentity.supplier"}}));
        model.setValue("quotarange", "供应商 = 8");
        model.setValue("quotacategory", QuotaExample.record("pm_quotacategory", "id", 1L));
        // Range, result and category were set under the old source; picking the new one fills in
        // its mapping and clears all of them.
        model.setValue("quotasource", orders);
        assertEquals(mapping.getPkValue(), ((DynamicObject) model.getValue("quotamapping")).getPkValue());
        for (String key : new String[] {"quotarange", "quotarangejson_tag", "quotacalresult", "quotacalresultjson", "quotacategory"}) {
            assertNull(model.getValue(key), key);
        }

        // A source with no mapping leaves the mapping empty.
        model.setValue("quotasource", entity("pm_unmapped"));
        assertNull(model.getValue("quotamapping"));
    }

    @Test
    void lookupsListMappedSourcesAndTheSourcesEnabledCategories() {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(QuotaExample.SOURCE_BILL, "bos_entityobject");
        entity("pm_unmapped");
        // Three categories: CAT-1 enabled on the source bill, CAT-2 disabled on it, and CAT-3
        // enabled on pm_unmapped.
        for (String[] category : new String[][] {{"CAT-1", "1", QuotaExample.SOURCE_BILL}, {"CAT-2", "0", QuotaExample.SOURCE_BILL},
            {"CAT-3", "1", "pm_unmapped"}}) {
            QuotaExample.save(QuotaExample.record("pm_quotacategory", "number", category[0], "enable", category[1],
                "quotasrcentity", BusinessDataServiceHelper.loadSingle(category[2], "bos_entityobject")));
        }
        FormView form = FormView.open("msbd_quotascheme", schemeId);

        // pm_unmapped has no mapping, so only the source bill is offered.
        assertEquals(Arrays.asList(source.getString("number")),
            form.f7("quotasource", 0).stream().map(o -> o.getString("number")).collect(Collectors.toList()));
        // Only CAT-1 is offered, because CAT-2 is disabled and CAT-3 belongs to pm_unmapped.
        assertEquals(Arrays.asList("CAT-1"),
            form.f7("quotacategory", 0).stream().map(o -> o.getString("number")).collect(Collectors.toList()));
    }

    @Test
    void pickersAndCategoryLookupNeedASourceAndItsMapping() {
        FormView form = FormView.open("msbd_quotascheme", null);
        ((DataModel) form.getModel()).createNewEntryRow("calsettingentity");
        // A new scheme with one empty row, so no source is set and the picker is refused with a
        // tip.
        form.click("matchcondition");
        assertEquals("请选择配额来源。", form.getLastTip());
        // Without a source, the category lookup returns null.
        assertNull(form.f7("quotacategory", 0));

        form.getModel().setValue("quotasource", entity("pm_unmapped"));
        form.click("quotacalresult");
        // With a source but no mapping, the pickers are refused with a different tip and open no
        // child page.
        assertEquals("请选择配额来源映射。", form.getLastTip());
        assertNull(form.getChild());
    }
}
