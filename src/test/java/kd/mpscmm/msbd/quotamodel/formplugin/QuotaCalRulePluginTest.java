/*
 * Tests the calculation-rule form, whose entry rows name a reference data source, its field
 * mapping and a data range. On open the form rebuilds range captions from stored JSON, it fills or
 * clears the mapping when the source changes, and it asks for confirmation before an algorithm
 * switch empties the rows. Its lookups list only sources and mappings that fit. setUpRule stores a
 * range on the first row before each test, so opening has something to rebuild.
 */
package kd.mpscmm.msbd.quotamodel.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.DataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.quotamodel.business.QuotaTestBase;
import kd.mpscmm.msbd.quotamodel.example.QuotaExample;

class QuotaCalRulePluginTest extends QuotaTestBase {
    /**
     * A filter that excludes bill number PO-OLD, stored as the first row's range JSON.
     */
    private static final String NOT_OLD = "{\"filterRow\":[{\"compareType\":\"<>\",\"fieldName\":\"billno\",\"value\":\"PO-OLD\"}]}";
    /**
     * The reference rule from the base class, saved with NOT_OLD before each test.
     */
    private DynamicObject rule;

    @BeforeEach
    void setUpRule() {
        rule = referenceRule();
        rule.getDynamicObjectCollection("entryentity").get(0).set("datarangejson_tag", NOT_OLD);
        QuotaExample.save(rule);
    }

    private static List<String> numbers(List<DynamicObject> records) {
        return records.stream().map(o -> o.getString("number")).collect(Collectors.toList());
    }

    @Test
    void openingRebuildsTheRangeAndTheRangePageWritesIt() {
        FormView form = FormView.open("msbd_quotacalrule", rule.getPkValue());
        IDataModel model = form.getModel();
        // The caption is rebuilt from the JSON on open, and rebuilding it does not mark the model
        // as changed.
        assertEquals("单据编号 <> PO-OLD", model.getValue("datarange"));
        assertFalse(model.getDataChanged());

        // The range grid opens on the row's data source entity, pm_purorderbill.
        form.click("datarange");
        FilterGrid grid = form.getChild().getControl("filtergridap");
        assertEquals("pm_purorderbill", grid.getEntityNumber());
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(new SimpleFilterRow("org", "=", "10"));
        grid.SetValue(condition);
        form.getChild().click("btnok");
        // Ok writes both the caption and the JSON back to the row.
        assertEquals("采购组织 = 10", model.getValue("datarange"));
        assertEquals("{\"filterRow\":[{\"compareType\":\"=\",\"fieldName\":\"org\",\"value\":\"10\"}]}", model.getValue("datarangejson_tag"));
    }

    @Test
    void choosingADataSourceFillsItsMappingAndClearsTheRange() {
        IDataModel model = FormView.open("msbd_quotacalrule", rule.getPkValue()).getModel();
        Object mappingId = ((DynamicObject) model.getValue("datamapping")).getPkValue();
        // Clearing the source clears both the mapping and the range JSON.
        model.setValue("datasource", null);
        assertNull(model.getValue("datamapping"));
        assertNull(model.getValue("datarangejson_tag"));

        // Setting pm_purorderbill again brings back the same mapping, while the source bill yields
        // none, so the mapping follows whichever source is chosen.
        model.setValue("datasource", BusinessDataServiceHelper.loadSingle("pm_purorderbill", "bos_entityobject"));
        assertEquals(mappingId, ((DynamicObject) model.getValue("datamapping")).getPkValue());
        model.setValue("datasource", BusinessDataServiceHelper.loadSingle(QuotaExample.SOURCE_BILL, "bos_entityobject"));
        assertNull(model.getValue("datamapping"));
    }

    @Test
    void leavingAHistoryAlgorithmAsksBeforeEmptyingTheReferenceRows() {
        FormView form = FormView.open("msbd_quotacalrule", rule.getPkValue());
        IDataModel model = form.getModel();
        model.setValue("algorithm", BusinessDataServiceHelper.loadSingle(1L, "msbd_quotaalgorithm"));
        // The rule starts on algorithm 3, and choosing 1 raises a confirmation before any rows are
        // touched.
        assertEquals("配额算法切换将清空参考数据设置，是否确认修改?", form.getConfirmMessage());
        // Answering No puts algorithm 3 back, clears the pending question and keeps the single
        // row.
        form.answerConfirm(MessageBoxResult.No);
        assertEquals(3L, ((DynamicObject) model.getValue("algorithm")).getPkValue());
        assertNull(form.getConfirmMessage());
        assertEquals(1, model.getEntryEntity("entryentity").size());

        model.setValue("algorithm", BusinessDataServiceHelper.loadSingle(2L, "msbd_quotaalgorithm"));
        // Answering Yes empties the entry rows and sets period to true.
        form.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, model.getEntryEntity("entryentity").size());
        assertTrue((Boolean) model.getValue("period"));
    }

    @Test
    void lookupsListReferenceSourcesAndTheRowsEnabledMappings() {
        FormView form = FormView.open("msbd_quotacalrule", rule.getPkValue());
        // Each lookup lists only the one record that fits: the reference source, and the mapping
        // from pm_purorderbill to msbd_refermodel.
        assertEquals(Arrays.asList("pm_purorderbill"), numbers(form.f7("datasource", 0)));
        assertEquals(Arrays.asList("pm_purorderbill-msbd_refermodel"), numbers(form.f7("datamapping", 0)));
    }

    @Test
    void rangeAndMappingNeedADataSource() {
        FormView form = FormView.open("msbd_quotacalrule", rule.getPkValue());
        ((DataModel) form.getModel()).createNewEntryRow("entryentity");
        // The new second row has no data source, so the range click is refused with a tip and no
        // child page opens.
        form.click("datarange");
        assertEquals("请选择参考数据来源。", form.getLastTip());
        assertNull(form.getChild());

        // A fresh form, so the tip checked next comes from the mapping lookup and not from the
        // earlier click.
        form = FormView.open("msbd_quotacalrule", rule.getPkValue());
        ((DataModel) form.getModel()).createNewEntryRow("entryentity");
        // Without a source, the mapping lookup returns null instead of a list and shows the same
        // tip.
        assertNull(form.f7("datamapping", 1));
        assertEquals("请选择参考数据来源。", form.getLastTip());
    }
}
