/*
 * Drives the entry grid of a quota calculation rule bill, where each row picks a reference data
 * source, a field mapping to msbd_refermodel and a filter range on that source. Clicking the range
 * field opens an advanced filter page, and its close callback writes the filter description and
 * JSON back to the current row. The F7 hooks limit which sources and mappings can be picked.
 * propertyChanged resets a row's dependent fields when its source changes, and it asks for
 * confirmation when the algorithm moves away from a reference-based one, caching the old algorithm
 * id so confirmCallBack can either clear the entries or restore it. afterBindData rebuilds
 * readable range descriptions from the stored JSON on load.
 */
package kd.mpscmm.msbd.quotamodel.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.quotamodel.business.helper.PageShowHelper;
import kd.mpscmm.msbd.quotamodel.common.pojo.FilterParams;

/**
 * 配额计算规则
 */
public class QuotaCalRulePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, ClickListener {

    @Override
    public void registerListener(EventObject event) {
        // Without these registrations, click and beforeF7Select would never be called for the
        // range, source and mapping fields.
        super.registerListener(event);
        TextEdit datarange = this.getControl("datarange");
        datarange.addClickListener(this);
        BasedataEdit dataSource = this.getControl("datasource");
        dataSource.addBeforeF7SelectListener(this);
        BasedataEdit datamapping = this.getControl("datamapping");
        datamapping.addBeforeF7SelectListener(this);
    }

    /**
     * 根据筛选条件json串转成描述，重新设置筛选条件描述
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Rows with no data source or empty JSON keep their stored description as is.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entryentity) {
            DynamicObject datasource = entry.getDynamicObject("datasource");
            if (datasource != null) {
                String datarangejson = entry.getString("datarangejson_tag");
                if (StringUtils.isNotEmpty(datarangejson)) {
                    FilterCondition condition = SerializationUtils.fromJsonString(datarangejson, FilterCondition.class);
                    // The source entity's metadata is looked up with the data source primary key
                    // cast to String, so that key is used as the entity number the filter is built
                    // against.
                    MainEntityType mainType = MetadataServiceHelper.getDataEntityType((String) datasource.getPkValue());
                    FilterBuilder filterBuilder = new FilterBuilder(mainType, condition);
                    filterBuilder.buildFilter();
                    entry.set("datarange", filterBuilder.getFilterStringDesc());
                }
            }
        }
        // Clearing the changed flag after the refresh stops the rewritten descriptions from
        // marking a freshly loaded bill as modified.
        this.getView().updateView("entryentity");
        this.getView().getModel().setDataChanged(false);
    }

    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        IDataModel model = this.getModel();
        // Only the first entry of the change set is read, so its row index is the row that gets
        // reset.
        ChangeData changeData = args.getChangeSet()[0];
        Object newObj = changeData.getNewValue();
        Object oldObj = changeData.getOldValue();
        // 如果是修改分录的参考数据来源，那么分录表中的其余字段应当清空
        if ("datasource".equals(name)) {
            int index = changeData.getRowIndex();
            DynamicObject newValue = (DynamicObject) newObj;
            if (newValue != null) {
                String number = newValue.getString("number");
                QFilter sourceBill = new QFilter("sourcebill.number", "=", number);
                QFilter targetBill = new QFilter("targetobj.number", "=", "msbd_refermodel");
                QFilter enable = new QFilter("isenable", "=", true);
                // Picks enabled mappings from this source bill to the reference model; if several
                // match, the first returned wins, and if none match the mapping is cleared.
                DynamicObject[] mappings = BusinessDataServiceHelper.load("sbs_billfieldmapping", "id", new QFilter[]{sourceBill, targetBill, enable});
                if (mappings != null && mappings.length > 0) {
                    model.setValue("datamapping", mappings[0], index);
                } else {
                    model.setValue("datamapping", null, index);
                }
            } else {
                model.setValue("datamapping", null, index);
            }
            // 重置为默认条件
            model.setValue("datarange", null, index);
            model.setValue("datarangejson", null, index);
            model.setValue("datarangejson_tag", null, index);
        }
        // 切换配额算法时，弹出确认框，如果选择确认，清空参考数据设置，否则不修改
        if ("algorithm".equals(name)) {
            DynamicObject algorithm_old = (DynamicObject) oldObj;
            DynamicObject algorithm_new = (DynamicObject) newObj;
            if (algorithm_old != null) {
                boolean isref = algorithm_old.getBoolean("isref");
                // The dialog appears only when the old algorithm had isref set and the new one is
                // empty or lacks it. For example, isref true to isref true changes silently, and
                // isref false to anything never asks. The new value is already in the model at
                // this point, and any restore happens in confirmCallBack.
                if (isref && (algorithm_new == null || !algorithm_new.getBoolean("isref"))) {
                    String msg = ResManager.loadKDString("配额算法切换将清空参考数据设置，是否确认修改?", "QuotaCalRulePlugin_0", "mpscmm-msbd-quotamodel");
                    MessageBoxOptions options = MessageBoxOptions.YesNo;
                    ConfirmCallBackListener callBack = new ConfirmCallBackListener("changeQuotaAlgorithm", this);
                    this.getView().showConfirm(msg, options, ConfirmTypes.Default, callBack);
                    // The old algorithm's id is stored as a string so confirmCallBack can reload
                    // it if the user answers No.
                    this.getView().getPageCache().put("algorithm", algorithm_old == null ? null : algorithm_old.getPkValue().toString());
                }
            }
        }
        // 清空筛选条件
        if ("datarange".equals(name)) {
            String newValue = (String) newObj;
            // Emptying the description also drops both JSON fields, so a cleared range is not
            // rebuilt from stale JSON in afterBindData.
            if (StringUtils.isEmpty(newValue)) {
                this.getModel().setValue("datarangejson", null);
                this.getModel().setValue("datarangejson_tag", null);
            }
        }
    }

    /**
     * 如果是设置分录参考数据范围
     * 并且参考数据来源不为空，那么调用高级筛选，否则提示选择参考数据来源
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("datarange".equals(key)) {
            // The range applies to the currently selected entry row, and closedCallBack writes to
            // that same row index.
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject dataSource = (DynamicObject) this.getModel().getValue("datasource", index);
            if (dataSource != null) {
                String entityNumber = dataSource.getString("number");
                // A source with an empty number does nothing here and shows no tip.
                if (StringUtils.isNotEmpty(entityNumber)) {
                    String filterJson = (String) this.getModel().getValue("datarangejson_tag", index);
                    // Passing the stored JSON and description lets the filter page open with the
                    // row's current conditions; the action id "datarange" is what closedCallBack
                    // matches on.
                    FilterParams filterParams = new FilterParams(filterJson, (String) this.getModel().getValue("datarange", index));
                    PageShowHelper.showDataFilterPage(this.getView(), entityNumber, filterParams, new CloseCallBack(this, "datarange"), ResManager.loadKDString("参考数据范围", "QuotaCalRulePlugin_1", "mpscmm-msbd-quotamodel"));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择参考数据来源。", "QuotaCalRulePlugin_2", "mpscmm-msbd-quotamodel"));
            }
        }
    }

    /**
     * 参考数据来源只允许选择映射到参考模型的源单。
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("datasource".equals(name)) {
            Set<String> entitys = new HashSet<>();
            // The candidate set comes from every mapping that targets the reference model, read
            // through the cache and without the isenable condition used for the mapping field.
            Map<Object, DynamicObject> referQuotaMapping = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping", new QFilter[]{new QFilter("targetobj.number", "=", "msbd_refermodel")});
            for (DynamicObject value : referQuotaMapping.values()) {
                String number = value.getString("sourcebill.number");
                if (StringUtils.isNotEmpty(number)) {
                    entitys.add(number);
                }
            }
            // The F7 list is narrowed to entities whose number appears as a source bill of such a
            // mapping; a mapping with an empty source number adds nothing.
            beforeF7SelectEvent.addCustomQFilter(new QFilter("number", "in", entitys));
        }
        // 数据映射只能选择当前参考数据来源到参考模型的已启用映射
        if ("datamapping".equals(name)) {
            // The row comes from the event, so the mapping is filtered by that row's own source.
            int row = beforeF7SelectEvent.getRow();
            DynamicObject dataSource = (DynamicObject) this.getModel().getValue("datasource", row);
            if (dataSource != null) {
                String entityNumber = dataSource.getString("number");
                QFilter targetobj = new QFilter("targetobj", "=", "msbd_refermodel");
                QFilter sourcebill = new QFilter("sourcebill", "=", entityNumber);
                QFilter enable = new QFilter("isenable", "=", true);
                beforeF7SelectEvent.addCustomQFilter(targetobj.and(sourcebill).and(enable));
            } else {
                // With no source chosen, the lookup is cancelled and the user is told to pick a
                // source first.
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择参考数据来源。", "QuotaCalRulePlugin_2", "mpscmm-msbd-quotamodel"));
            }
        }
    }

    /**
     * 高级筛选回调，参考数据范围设置
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("datarange".equals(actionId)) {
            // The filter page returns a map with filterJson and filterDesc; null return data
            // leaves the row unchanged.
            Map<String, String> returnMap = (HashMap) evt.getReturnData();
            if (returnMap != null) {
                String filterJson = returnMap.get("filterJson");
                String filterDesc = returnMap.get("filterDesc");
                IDataModel model = this.getModel();
                int index = model.getEntryCurrentRowIndex("entryentity");
                // The description is written before the tag. If the description is empty, the
                // datarange branch of propertyChanged clears the tag, and the new tag is then
                // written over that.
                model.setValue("datarange", filterDesc, index);
                model.setValue("datarangejson_tag", filterJson, index);
            }
        }
    }

    /**
     * 确认回调，根据选择的结果，确定是否清除参考数据设置
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if ("changeQuotaAlgorithm".equals(callBackId)) {
            MessageBoxResult result = evt.getResult();
            IDataModel model = this.getModel();
            // Yes removes every entry row and sets period to true, so no reference settings remain
            // under the new algorithm.
            if (MessageBoxResult.Yes.equals(result)) {
                model.deleteEntryData("entryentity");
                // 默认勾选period
                model.setValue("period", true);
            } else {
                String algorithm = this.getView().getPageCache().get("algorithm");
                if (StringUtils.isNotEmpty(algorithm)) {
                    DynamicObject algorithmObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(algorithm), "msbd_quotaalgorithm");
                    // beginInit and endInit wrap the restore so that putting the old algorithm
                    // back does not reach propertyChanged and raise the dialog again.
                    model.beginInit();
                    model.setValue("algorithm", algorithmObj);
                    model.endInit();
                }
            }
            // The whole view is refreshed, since either branch can change the entry grid or the
            // header field.
            this.getView().updateView();
        }
    }
}
