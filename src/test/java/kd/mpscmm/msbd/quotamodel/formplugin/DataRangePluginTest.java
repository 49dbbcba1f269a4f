/*
 * Drives the data-range page that PageShowHelper.showDataFilterPage opens over an entity. The
 * filter JSON passed in seeds the page's filter grid, and btnok returns a map that holds the
 * grid's condition as filterJson and a readable filterDesc. SUPPLIER_8 is reused by the scheme
 * tests, so its exact text matters there too.
 */
package kd.mpscmm.msbd.quotamodel.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormView;
import kd.mpscmm.msbd.quotamodel.business.QuotaTestBase;
import kd.mpscmm.msbd.quotamodel.business.helper.PageShowHelper;
import kd.mpscmm.msbd.quotamodel.common.pojo.FilterParams;

class DataRangePluginTest extends QuotaTestBase {
    /**
     * One row filtering entry supplier equal to 8, in the JSON form that the page both reads and
     * writes.
     */
    static final String SUPPLIER_8 = "{\"filterRow\":[{\"compareType\":\"=\",\"fieldName\":\"entryentity.supplier\",\"value\":\"8\"}]}";

    private static FormView openRange(String filterJson) {
        FormView opener = FormView.open("msbd_quotascheme", null);
        // A null filterJson is accepted and opens an empty grid.
        PageShowHelper.showDataFilterPage(opener, "pm_quotasrcbill", new FilterParams(filterJson, null), null, "范围");
        return opener.getChild();
    }

    @Test
    @SuppressWarnings("unchecked")
    void okReturnsTheGridsFilterAndItsDescription() {
        FormView range = openRange(SUPPLIER_8);
        FilterGrid grid = range.getControl("filtergridap");
        assertEquals("pm_quotasrcbill", grid.getEntityNumber());
        // The incoming JSON is parsed into the grid before any user input.
        assertEquals("8", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getValue());

        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(new SimpleFilterRow("org", "=", "10"));
        grid.SetValue(condition);
        range.click("btnok");
        Map<String, String> returned = (Map<String, String>) range.getReturnData();
        assertEquals("{\"filterRow\":[{\"compareType\":\"=\",\"fieldName\":\"org\",\"value\":\"10\"}]}", returned.get("filterJson"));
        // The description gives the field caption, the operator and the value in that order.
        assertEquals("采购组织 = 10", returned.get("filterDesc"));
        assertTrue(range.isClosed());
    }

    @Test
    @SuppressWarnings("unchecked")
    void emptyGridReturnsNoFilterAndCancelReturnsNothing() {
        FormView range = openRange(null);
        range.click("btnok");
        // Ok on an empty grid still returns a map, with filterJson null, while cancel returns no
        // map at all.
        assertNull(((Map<String, String>) range.getReturnData()).get("filterJson"));

        range = openRange(SUPPLIER_8);
        range.click("btncancel");
        assertTrue(range.isClosed());
        assertNull(range.getReturnData());
    }
}
