/*
 * Form plugin for a quota category bill that lets the user pick a source entity and then choose
 * condition and result dimension fields from an attribute tree of that entity. The F7 list for the
 * source entity is filtered in beforeF7Select; a click on either dimension text field opens the
 * tree page, and closedCallBack writes the choice back into two fields each: a visible "+"-joined
 * caption text and a hidden JSON array of property keys. propertyChanged clears dependent fields
 * down the chain source entity, condition, result, and afterBindData rebuilds the caption texts
 * from the stored keys. A close-button confirmation guards unsaved edits.
 */
package kd.mpscmm.msbd.quotamodel.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.EntityParseHelper;
import kd.mpscmm.msbd.business.helper.FieldMapHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.quotamodel.business.helper.PageShowHelper;
import kd.mpscmm.msbd.quotamodel.common.pojo.TreeNodeParams;

/**
 * description: 指标分类插件
 *
 **/
public class QuotaCategoryPlugin extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener {

    /**
     * Wires both dimension text fields to click so they act as tree selectors rather than typed
     * input, and hooks the source entity F7 so beforeF7Select can narrow its list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit conDimension = this.getControl("condimension");
        conDimension.addClickListener(this);
        TextEdit resultDimension = this.getControl("resultdimension");
        resultDimension.addClickListener(this);

        BasedataEdit quotasrcentity = this.getControl("quotasrcentity");
        quotasrcentity.addBeforeF7SelectListener(this);
    }

    /**
     * Recomputes both caption texts from the stored key arrays against the current source entity
     * metadata, so the shown text follows the entity's present field captions.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 源实体类
        DynamicObject quotasrcentity = (DynamicObject)this.getModel().getValue("quotasrcentity");
        // 不为空才可以做字段选择
        if (null != quotasrcentity) {
            // 源实体对象
            MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType((String)quotasrcentity.getPkValue());
            // Holds the JSON array of property keys written by closedCallBack from the tree page
            // ids.
            String condDimensionJson = (String)this.getModel().getValue("condimensionjson");
            StringJoiner condJoiner = new StringJoiner("+");
            if (StringUtils.isNotEmpty(condDimensionJson)) {
                JSONArray condFields = JSON.parseArray(condDimensionJson);
                for (Object obj : condFields) {
                    // Only the last dotted segment of the full caption is shown: a full caption
                    // "A.B" becomes "B", and two keys give "B+D".
                    String fieldFullName = EntityParseHelper.buildPropFullCaption(sourceEntityType, (String)obj);
                    // Keys whose caption comes back empty are skipped, so they vanish from the
                    // text while still remaining in the JSON.
                    if (StringUtils.isNotEmpty(fieldFullName)) {
                        String[] split = fieldFullName.split("\\.");
                        condJoiner.add(split[split.length - 1]);
                    }
                }
            }
            // Written even when the JSON is empty, leaving an empty string; the result text below
            // is only rewritten when its JSON is not empty.
            this.getModel().setValue("condimension", condJoiner.toString());

            String rsltDimensionJson = (String)this.getModel().getValue("resultdimensionjson");
            if (StringUtils.isNotEmpty(rsltDimensionJson)) {
                StringJoiner rsltJoiner = new StringJoiner("+");
                JSONArray rsltFields = JSON.parseArray(rsltDimensionJson);
                for (Object obj : rsltFields) {
                    String fieldFullName = EntityParseHelper.buildPropFullCaption(sourceEntityType, (String)obj);
                    if (StringUtils.isNotEmpty(fieldFullName)) {
                        String[] split = fieldFullName.split("\\.");
                        rsltJoiner.add(split[split.length - 1]);
                    }
                }
                this.getModel().setValue("resultdimension", rsltJoiner.toString());
            }
            // The setValue calls above mark the model changed; resetting it keeps a freshly loaded
            // bill from triggering the unsaved-changes prompt in beforeItemClick.
            this.getView().getModel().setDataChanged(false);
        }
    }

    /**
     * Both dimension fields open the same multi-select attribute tree. Each field's own keys are
     * pre-checked and the other field's keys are excluded, so one property cannot sit in both
     * dimensions. The CloseCallBack action id equals the field key, which closedCallBack uses to
     * route the reply.
     */
    @Override
    public void click (EventObject evt) {
        super.click(evt);
        // 获取控件
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        TreeNodeParams treeNodeParams = new TreeNodeParams();
        treeNodeParams.setMulti(true);
        treeNodeParams.setDisplayFullText(false);
        // 如果是结果维度字段
        if ("resultdimension".equals(key)) {
            TextEdit textEdit = this.getView().getControl("condimension");
            String caption = textEdit.getProperty().getDisplayName().getLocaleValue();
            // 过滤维度属性
            String dataDimensionJson = (String)this.getModel().getValue("condimensionjson");
            // Result dimensions can only be chosen after condition dimensions, because the
            // condition keys define what the result tree excludes.
            if (StringUtils.isEmpty(dataDimensionJson)) {
                String msg = ResManager.loadKDString("请先选择“%s”。", "QuotaCategoryPlugin_0", "scmc-pm-formplugin");
                this.getView().showTipNotification(String.format(msg, caption));
            } else {
                BasedataEdit baseEdit = this.getView().getControl("quotasrcentity");
                String quotaSrc =baseEdit.getProperty().getDisplayName().getLocaleValue();
                DynamicObject srcEntity = (DynamicObject)this.getModel().getValue("quotasrcentity");
                // The tree is built from the source entity's number, so without an entity there is
                // nothing to show.
                if (CommonUtils.isNull(srcEntity)) {
                    String msg = ResManager.loadKDString("请先选择“%s”。", "QuotaCategoryPlugin_0", "mpscmm-msbd-quotamodel");
                    this.getView().showTipNotification(String.format(msg, quotaSrc));
                } else {
                    // 结果维度控件
                    TextEdit resultDimensionTextEdit = (TextEdit)source;
                    // 结果维度控件的名称
                    String resultCaption = resultDimensionTextEdit.getProperty().getDisplayName().getLocaleValue();
                    // 设置排除的数据
                    Set<String> excludeProperties = new HashSet<>(16);
                    // Condition keys become excluded nodes of the result tree.
                    JSONArray fields = JSON.parseArray(dataDimensionJson);
                    for (Object obj : fields) {
                        excludeProperties.add((String)obj);
                    }
                    treeNodeParams.setExcludeNodes(excludeProperties);
                    // 过滤选中的维度
                    String resultDimensionJson = (String)this.getModel().getValue("resultdimensionjson");
                    if (StringUtils.isNotEmpty(resultDimensionJson)) {
                        // 结果维度设置选中的数据
                        Set<String> selectedProperties = new HashSet<>(16);
                        // Existing result keys are pre-checked so reopening the tree shows the
                        // current choice.
                        JSONArray resultFields = JSON.parseArray(resultDimensionJson);
                        for (Object obj : resultFields) {
                            selectedProperties.add((String)obj);
                        }
                        treeNodeParams.setSelectedNodes(selectedProperties);
                    }
                    //  弹出树页面
                    PageShowHelper.showAttributeTreePage(this.getView(),
                            srcEntity.getString("number"),
                            treeNodeParams,
                            new CloseCallBack(this, "resultdimension"),
                            resultCaption
                    );
                }
            }
        }
        // A separate if, not else-if; the two keys cannot both match, so at most one branch runs.
        if ("condimension".equals(key)) {
            BasedataEdit baseEdit = this.getView().getControl("quotasrcentity");
            String quotaSrc =baseEdit.getProperty().getDisplayName().getLocaleValue();
            DynamicObject srcEntity = (DynamicObject)this.getModel().getValue("quotasrcentity");
            if (CommonUtils.isNull(srcEntity)) {
                String msg = ResManager.loadKDString("请先选择“%s”。", "QuotaCategoryPlugin_0", "mpscmm-msbd-quotamodel");
                this.getView().showTipNotification(String.format(msg, quotaSrc));
            } else {
                // 获取控件
                TextEdit conDimensionTextEdit = (TextEdit)source;
                // 获取标题
                String caption = conDimensionTextEdit.getProperty().getDisplayName().getLocaleValue();
                // 过滤选中的维度
                String dataDimensionJson = (String)this.getModel().getValue("condimensionjson");
                // Only set when condition keys exist, so a first selection opens with nothing
                // checked.
                if (StringUtils.isNotEmpty(dataDimensionJson)) {
                    // 条件维度设置选中的数据
                    Set<String> selectedProperties = new HashSet<>(16);
                    JSONArray fields = JSON.parseArray(dataDimensionJson);
                    for (Object obj : fields) {
                        selectedProperties.add((String)obj);
                    }
                    treeNodeParams.setSelectedNodes(selectedProperties);
                }
                String resultDimensionJson = (String)this.getModel().getValue("resultdimensionjson");
                // Excludes keys already used as result dimensions; when none exist no exclusion is
                // set.
                if (StringUtils.isNotEmpty(resultDimensionJson)) {
                    // 设置排除的数据
                    Set<String> excludeProperties = new HashSet<>(16);
                    JSONArray resultFields = JSON.parseArray(resultDimensionJson);
                    for (Object obj : resultFields) {
                        excludeProperties.add((String)obj);
                    }
                    treeNodeParams.setExcludeNodes(excludeProperties); }
                // 弹出树页面
                PageShowHelper.showAttributeTreePage(this.getView(), srcEntity.getString("number"), treeNodeParams,
                        new CloseCallBack(this, "condimension"), caption);
            }
        }
    }

    /**
     * Keeps the hidden key arrays consistent with the visible texts and with the chosen entity.
     * Only the first entry of the change set is read.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // Emptying the condition text also clears the result dimension, since the result selection
        // was made with the old conditions excluded.
        if ("condimension".equals(name) && StringUtils.isEmpty((String)newValue)) {
            this.getModel().setValue("condimensionjson", null);
            this.getModel().setValue("resultdimension", null);
            this.getModel().setValue("resultdimensionjson", null);
        }
        if ("resultdimension".equals(name) && StringUtils.isEmpty((String)newValue)) {
            this.getModel().setValue("resultdimensionjson", null);
        }
        // A new or removed source entity invalidates every stored key, because the keys name
        // properties of that entity.
        if ("quotasrcentity".equals(name) && (newValue == null ||
                (newValue != null && !newValue.equals(oldValue)))) {
            this.getModel().setValue("condimension", null);
            this.getModel().setValue("condimensionjson", null);
            this.getModel().setValue("resultdimension", null);
            this.getModel().setValue("resultdimensionjson", null);
        }
    }


    /**
     * The tree page returns a JSON array of objects with "id" and "text". For
     * [{"id":"a","text":"X"},{"id":"b","text":"Y"}] the text becomes "X+Y" and the JSON becomes
     * ["a","b"].
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("condimension".equals(actionId)) {
            String returnData = (String)evt.getReturnData();
            // 获取返回的数据
            JSONArray fields = JSON.parseArray(returnData);
            IDataModel model = this.getModel();
            // 首先需要判断数据是否为空
            if (fields != null) {
                // 判断数据长度
                if (fields.size() > 0) {
                    StringJoiner joiner = new StringJoiner("+");
                    List<String> keyList = new ArrayList<>(16);
                    for (Object obj : fields) {
                        JSONObject field = (JSONObject)obj;
                        String id = (String)field.get("id");
                        String text = (String)field.get("text");
                        joiner.add(text);
                        keyList.add(id);
                    }
                    // Here the text is the tree's node text, not the last caption segment used in
                    // afterBindData, so the two can differ until the bill is reloaded.
                    model.setValue("condimension", joiner.toString());
                    // 用于过滤
                    model.setValue("condimensionjson", JSON.toJSONString(keyList));
                } else {
                    // An empty selection clears the conditions and, as in propertyChanged, the
                    // dependent result fields too.
                    model.setValue("condimension", null);
                    model.setValue("condimensionjson", null);
                    model.setValue("resultdimension", null);
                    model.setValue("resultdimensionjson", null);
                }
            }
        }
        if ("resultdimension".equals(actionId)) {
            String returnData = (String)evt.getReturnData();
            // 获取返回的数据
            JSONArray fields = JSON.parseArray(returnData);
            IDataModel model = this.getModel();
            // 首先需要判断数据是否为空
            if (fields != null) {
                // 判断数据长度
                if (fields.size() > 0) {
                    StringJoiner joiner = new StringJoiner("+");
                    List<String> keyList = new ArrayList<>(16);
                    for (Object obj : fields) {
                        JSONObject field = (JSONObject)obj;
                        String id = (String)field.get("id");
                        String text = (String)field.get("text");
                        joiner.add(text);
                        keyList.add(id);
                    }
                    // Same handling as the condition branch, but an empty selection clears only
                    // the result fields.
                    model.setValue("resultdimension", joiner.toString());
                    // 用于过滤
                    model.setValue("resultdimensionjson", JSON.toJSONString(keyList));
                } else {
                    model.setValue("resultdimension", null);
                    model.setValue("resultdimensionjson", null);
                } }
        }
    }


    /**
     * Restricts the source entity F7 list to entity numbers that FieldMapHelper reports as sources
     * for the target "msbd_quotamodel"; the helper's returned set is what the filter uses.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if ("quotasrcentity".equals(fieldKey)) {
            Set<String> entitys = new HashSet<>();
            entitys = FieldMapHelper.getSrcEntityByTargetEntity("msbd_quotamodel", entitys);
            // An "in" filter on number; an empty returned set gives a filter with no values.
            QFilter filter = new QFilter("number", "in", entitys);
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        }

    }


    /**
     * 关闭指标分类
     * @param evt
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if (key.equals("bar_close")) {
            //获取指标分类状态
            boolean dataChanged = this.getView().getModel().getDataChanged();
            if (dataChanged) {
                //询问是否保存修改的数据
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("bar_close", this);
                this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "QuotaCategoryPlugin_1", "scmc-pm-formplugin"), MessageBoxOptions.YesNo, confirmCallBackListener);
                // Cancelling here is what stops the close; the actual close happens later only on
                // Yes.
                evt.setCancel(true);
            }
        }
    }

    /**
     * On Yes to the discard question, the changed flag is cleared before closing so the model no
     * longer reports unsaved edits as the view closes; No leaves the bill open and unchanged.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        //点击了不保存，关闭窗口
        if ("bar_close".equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }

}
