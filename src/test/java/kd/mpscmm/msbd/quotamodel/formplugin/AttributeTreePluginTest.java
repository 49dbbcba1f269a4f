/*
 * Drives the attribute-tree picker that PageShowHelper.showAttributeTreePage opens as a child of a
 * scheme form over the quota source bill's fields. The tests check which nodes the tree holds
 * under include, exclude and preselection settings, and what ok returns as a JSON list of id and
 * text in multi and single selection. They also check how the search box steps through matches and
 * that cancel closes with no data; openTree covers the common setup.
 */
package kd.mpscmm.msbd.quotamodel.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.mpscmm.msbd.quotamodel.business.QuotaTestBase;
import kd.mpscmm.msbd.quotamodel.business.helper.PageShowHelper;
import kd.mpscmm.msbd.quotamodel.common.pojo.TreeNodeParams;

class AttributeTreePluginTest extends QuotaTestBase {

    /** Opens the picker on the quota source bill from a new scheme form and returns it. */
    static FormView openTree(boolean multi, String... selected) {
        // The picker needs an opening form, and the child of that form is the page the tests
        // drive.
        FormView opener = FormView.open("msbd_quotascheme", null);
        TreeNodeParams params = new TreeNodeParams();
        params.setMulti(multi);
        // Excluding entryentity.quotarate keeps that field out of the tree, as the child list of
        // entryentity asserted below shows.
        params.setExcludeNodes(Collections.singleton("entryentity.quotarate"));
        params.setSelectedNodes(new HashSet<>(Arrays.asList(selected)));
        PageShowHelper.showAttributeTreePage(opener, "pm_quotasrcbill", params, null, "字段");
        return opener.getChild();
    }

    private static List<String> ids(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    @Test
    void treeHoldsTheFieldsAsAskedAndOkReturnsCheckedLeaves() {
        FormView tree = openTree(true, "entryentity.supplier");
        TreeView treeView = tree.getControl("tree");
        TreeNode root = treeView.getRoot();
        // Header fields sit directly under the root, and entry fields sit under an entryentity
        // node with ids prefixed by the entry key.
        assertEquals(Arrays.asList("billno", "org", "entryentity"), ids(root.getChildren()));
        assertEquals(Arrays.asList("entryentity.supplier", "entryentity.material", "entryentity.priority",
            "entryentity.validdate", "entryentity.invaliddate"), ids(root.getTreeNode("entryentity").getChildren()));
        assertTrue(treeView.isMulti());
        // With this setup the filter panel is disabled and hidden, whereas the single-select test,
        // opened with a null caption and no exclusions, finds it enabled.
        assertEquals(false, tree.isEnable("filterap"));
        assertEquals(false, tree.isVisible("filterap"));

        // Supplier is already checked from the preselection and org is added; checking the
        // entryentity branch adds nothing to the result, which lists only the two leaves.
        treeView.checkNode(root.getTreeNode("entryentity"));
        treeView.checkNode(root.getTreeNode("org"));
        tree.click("ok");
        // An entry field's text joins the entry caption and the field caption with a dot, while a
        // header field's text is its bare caption.
        assertEquals("[{\"id\":\"entryentity.supplier\",\"text\":\"配额明细.供应商\"},{\"id\":\"org\",\"text\":\"采购组织\"}]",
            tree.getReturnData());
        assertTrue(tree.isClosed());
    }

    @Test
    void singleSelectReturnsTheFocusedNodeAndIncludeListLimitsTheTree() {
        FormView opener = FormView.open("msbd_quotascheme", null);
        TreeNodeParams params = new TreeNodeParams();
        // With an include list, only org and the entry holding material remain in the tree.
        params.setIncludeNodes(new HashSet<>(Arrays.asList("org", "entryentity.material")));
        PageShowHelper.showAttributeTreePage(opener, "pm_quotasrcbill", params, null, null);
        FormView tree = opener.getChild();
        TreeView treeView = tree.getControl("tree");
        assertEquals(Arrays.asList("org", "entryentity"), ids(treeView.getRoot().getChildren()));
        assertEquals(true, tree.isEnable("filterap"));

        // In single-select mode, ok returns the focused node rather than any checked ones.
        treeView.focusNode(treeView.getRoot().getTreeNode("entryentity.material"));
        tree.click("ok");
        assertEquals("[{\"id\":\"entryentity.material\",\"text\":\"配额明细.物料\"}]", tree.getReturnData());
    }

    @Test
    void searchWalksTheMatchesThenTellsItIsDone() {
        FormView tree = openTree(false);
        TreeView treeView = tree.getControl("tree");
        Search search = tree.getControl("search");

        // Entering the same text again moves focus to the next match in tree order; after the last
        // match a completion tip appears, and text with no match gives a different tip.
        search.enter("日期");
        assertEquals("entryentity.validdate", treeView.getTreeState().getFocusNodeId());
        search.enter("日期");
        assertEquals("entryentity.invaliddate", treeView.getTreeState().getFocusNodeId());
        search.enter("日期");
        assertEquals("已完成搜索。", tree.getLastTip());
        search.enter("仓库");
        assertEquals("已完成搜索,没有找到搜索项。", tree.getLastTip());
    }

    @Test
    void cancelClosesReturningNothing() {
        FormView tree = openTree(true, "org");
        tree.click("cancel");
        assertTrue(tree.isClosed());
        // Cancel leaves the return data null, unlike ok.
        assertNull(tree.getReturnData());
    }
}
