/*
 * Tests the setdefault list action for quota categories, using categories made by
 * QuotaCategoryPluginTest.category. With exactly one row selected, the action makes that category
 * the only default and refreshes the list. Several rows or the row that is already default are
 * refused with a tip, and no selection leaves every flag as it was.
 */
package kd.mpscmm.msbd.quotamodel.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.quotamodel.business.QuotaTestBase;

class QuotaCategoryListPluginTest extends QuotaTestBase {

    private static boolean isDefault(Object pk) {
        // Reloads from storage so the check sees what the action saved.
        return BusinessDataServiceHelper.loadSingle(pk, "pm_quotacategory").getBoolean("isdefault");
    }

    @Test
    void setDefaultMakesTheSelectedCategoryTheOnlyDefault() {
        Object first = QuotaCategoryPluginTest.category("CAT-1", null, null).getPkValue();
        Object second = QuotaCategoryPluginTest.category("CAT-2", null, null).getPkValue();
        ListView list = ListView.openList("pm_quotacategory");
        BillList billList = list.getControl("billlistap");

        billList.select(first);
        list.clickItem("setdefault");
        assertTrue(isDefault(first));
        // The list is refreshed once after a successful change.
        assertEquals(1, list.getRefreshCount());

        billList.select(second);
        list.clickItem("setdefault");
        assertTrue(isDefault(second));
        // Making the second category default clears the flag on the first.
        assertFalse(isDefault(first));
    }

    @Test
    void setDefaultRefusesManyRowsOrTheDefaultOneAndIgnoresNone() {
        Object first = QuotaCategoryPluginTest.category("CAT-1", null, null).getPkValue();
        Object second = QuotaCategoryPluginTest.category("CAT-2", null, null).getPkValue();
        ListView list = ListView.openList("pm_quotacategory");
        BillList billList = list.getControl("billlistap");

        billList.select(first, second);
        list.clickItem("setdefault");
        assertEquals("一次只能选择一条数据。", list.getLastTip());

        billList.select();
        list.clickItem("setdefault");
        // With nothing selected, the action changes nothing and neither category becomes default.
        assertFalse(isDefault(first) || isDefault(second));

        billList.select(first);
        list.clickItem("setdefault");
        // The second click on the same row hits the already-default check.
        list.clickItem("setdefault");
        assertEquals("选中行已为默认配额类型。", list.getLastTip());
    }
}
