/*
 * Tests the quota category form and its dimension pickers over the quota source bill. The
 * condition and result dimensions are each stored as a JSON key list plus a caption field. Opening
 * rebuilds the captions, each picker leaves out the other dimension's keys and writes both fields
 * back, and clearing the condition or changing the source clears whatever depends on it. Closing
 * asks for confirmation only when the model has changed.
 */
package kd.mpscmm.msbd.quotamodel.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.quotamodel.business.QuotaTestBase;
import kd.mpscmm.msbd.quotamodel.example.QuotaExample;

class QuotaCategoryPluginTest extends QuotaTestBase {

    /** A stored category of the quota source bill with these condition and result keys. */
    static DynamicObject category(String number, String condJson, String resultJson) {
        // Saves an enabled, non-default category, where a null JSON leaves that dimension empty;
        // QuotaCategoryListPluginTest also builds its rows with this helper.
        return QuotaExample.save(QuotaExample.record("pm_quotacategory", "number", number, "enable", "1", "isdefault", false,
            "quotasrcentity", BusinessDataServiceHelper.loadSingle(QuotaExample.SOURCE_BILL, "bos_entityobject"),
            "condimensionjson", condJson, "resultdimensionjson", resultJson));
    }

    /**
     * Flattens the picker tree by one level: a top node without children is kept, and a node with
     * children is replaced by them, so entry fields appear under their own ids.
     */
    private static List<String> ids(TreeView tree) {
        return tree.getRoot().getChildren().stream().flatMap(n -> n.getChildren() == null ? Stream.of(n)
            : n.getChildren().stream()).map(TreeNode::getId).collect(Collectors.toList());
    }

    @Test
    void openingShowsTheLastCaptionOfEachKey() {
        DynamicObject category = category("CAT-1", "[\"entryentity.material\",\"org\"]", "[\"entryentity.supplier\"]");
        IDataModel model = FormView.open("pm_quotacategory", category.getPkValue()).getModel();

        // Each key shows only its last caption, so entryentity.material gives the material caption
        // without the entry's, and the keys are joined with + in stored order.
        assertEquals("物料+采购组织", model.getValue("condimension"));
        assertEquals("供应商", model.getValue("resultdimension"));
        assertFalse(model.getDataChanged());
    }

    @Test
    void dimensionPickersExcludeTheOtherDimensionAndWriteTheChoice() {
        DynamicObject category = category("CAT-1", "[\"org\"]", "[\"entryentity.supplier\"]");
        FormView form = FormView.open("pm_quotacategory", category.getPkValue());
        form.click("condimension");
        TreeView tree = form.getChild().getControl("tree");
        // The condition picker lists every field except the result keys, so entryentity.supplier
        // is missing, and the stored org comes pre-checked.
        assertEquals(Arrays.asList("billno", "org", "entryentity.material", "entryentity.quotarate", "entryentity.priority",
            "entryentity.validdate", "entryentity.invaliddate"), ids(tree));
        assertEquals(Arrays.asList("org"), tree.getTreeState().getCheckedNodeIds());
        tree.checkNode(tree.getRoot().getTreeNode("entryentity.material"));
        form.getChild().click("ok");
        assertEquals("采购组织+物料", form.getModel().getValue("condimension"));
        // A newly checked key is appended after the ones already chosen, in both the caption and
        // the JSON.
        assertEquals("[\"org\",\"entryentity.material\"]", form.getModel().getValue("condimensionjson"));

        form.click("resultdimension");
        tree = form.getChild().getControl("tree");
        // The result picker now lacks org and entryentity.material, the two condition keys.
        assertEquals(Arrays.asList("billno", "entryentity.supplier", "entryentity.quotarate", "entryentity.priority",
            "entryentity.validdate", "entryentity.invaliddate"), ids(tree));
        tree.checkNode(tree.getRoot().getTreeNode("entryentity.validdate"));
        form.getChild().click("ok");
        // Supplier stays checked from the stored result, so validdate is added after it.
        assertEquals("供应商+生效日期", form.getModel().getValue("resultdimension"));
    }

    @Test
    void clearedConditionAndNewSourceClearTheDimensions() {
        DynamicObject category = category("CAT-1", "[\"org\"]", "[\"entryentity.supplier\"]");
        IDataModel model = FormView.open("pm_quotacategory", category.getPkValue()).getModel();
        assertEquals("供应商", model.getValue("resultdimension"));
        // Clearing the condition caption clears the result dimension and its JSON too.
        model.setValue("condimension", null);
        assertNull(model.getValue("resultdimension"));
        assertNull(model.getValue("resultdimensionjson"));

        model = FormView.open("pm_quotacategory", category.getPkValue()).getModel();
        // Changing the source entity clears all four dimension fields, for condition and result
        // alike.
        model.setValue("quotasrcentity", BusinessDataServiceHelper.loadSingle("msbd_quotamodel", "bos_entityobject"));
        for (String key : new String[] {"condimension", "condimensionjson", "resultdimension", "resultdimensionjson"}) {
            assertNull(model.getValue(key), key);
        }
    }

    @Test
    void sourceLookupListsEntitiesMappedToTheQuotaModel() {
        FormView form = FormView.open("pm_quotacategory", null);
        // Only entities mapped to the quota model are offered, which here means the source bill
        // alone.
        assertEquals(Arrays.asList(QuotaExample.SOURCE_BILL),
            form.f7("quotasrcentity", 0).stream().map(o -> o.getString("number")).collect(Collectors.toList()));
    }

    @Test
    void closingAsksOnlyWhenSomethingChanged() {
        FormView form = FormView.open("pm_quotacategory", category("CAT-1", "[\"org\"]", null).getPkValue());
        // A stored category opened without changes closes at once.
        form.clickItem("bar_close");
        assertTrue(form.isClosed());

        form = FormView.open("pm_quotacategory", null);
        form.getModel().setValue("name", "新类型");
        form.clickItem("bar_close");
        // After an edit, closing waits on the confirmation, and Yes then closes the form.
        assertEquals("检测到您有更改内容，是否不保存直接退出？", form.getConfirmMessage());
        assertFalse(form.isClosed());
        form.answerConfirm(MessageBoxResult.Yes);
        assertTrue(form.isClosed());
    }

    @Test
    void pickersNeedASourceAndResultsNeedConditions() {
        FormView form = FormView.open("pm_quotacategory", null);
        form.click("condimension");
        // The condition picker needs a source first and the result picker needs conditions first;
        // when refused, neither opens a child page.
        assertEquals("请先选择“配额来源”。", form.getLastTip());

        form = FormView.open("pm_quotacategory", category("CAT-1", null, null).getPkValue());
        form.click("resultdimension");
        assertEquals("请先选择“条件维度”。", form.getLastTip());
        assertNull(form.getChild());
    }
}
