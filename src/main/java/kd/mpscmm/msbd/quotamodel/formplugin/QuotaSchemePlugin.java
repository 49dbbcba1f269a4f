/*
 * Maintains the per-row settings of the "calsettingentity" grid on a quota scheme bill. Each row
 * picks a quota source, mapping and category, and configures a match condition, an output result
 * and a data range through popups. Each of those three settings is stored as a display text plus a
 * hidden key field: the two property lists are kept as JSON arrays, and the range as serialized
 * filter JSON. The flow is click, which opens a popup tagged with an action id, then
 * closedCallBack, which writes text and keys back to the current row. afterBindData rebuilds the
 * texts from the keys on load, and propertyChanged clears dependent fields when the source or a
 * text is emptied.
 */
package kd.mpscmm.msbd.quotamodel.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.EntityParseHelper;
import kd.mpscmm.msbd.business.helper.FieldMapHelper;
import kd.mpscmm.msbd.quotamodel.business.helper.PageShowHelper;
import kd.mpscmm.msbd.quotamodel.common.pojo.FilterParams;
import kd.mpscmm.msbd.quotamodel.common.pojo.TreeNodeParams;

/**
 * Registers itself as both click and F7 listener, and each handler branches on the control or
 * property key, so those keys must match the ones wired in registerListener.
 */
public class QuotaSchemePlugin
        extends AbstractBillPlugIn
        implements BeforeF7SelectListener, ClickListener
{

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);

        TextEdit matchcondition = getControl("matchcondition");
        matchcondition.addClickListener(this);

        TextEdit quotaCalResult = getControl("quotacalresult");
        quotaCalResult.addClickListener(this);

        TextEdit quotarange = getControl("quotarange");
        quotarange.addClickListener(this);

        BasedataEdit quotasource = getControl("quotasource");
        quotasource.addBeforeF7SelectListener(this);

        BasedataEdit quotamapping = getControl("quotamapping");
        quotamapping.addBeforeF7SelectListener(this);

        BasedataEdit quotacategory = getControl("quotacategory");
        quotacategory.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        DynamicObjectCollection entryentity = getModel().getEntryEntity("calsettingentity");
        for (DynamicObject entry : entryentity)
        {
            DynamicObject datasource = entry.getDynamicObject("quotasource");
            if (datasource != null) {
                String quotarangejson = entry.getString("quotarangejson_tag");
                if (StringUtils.isNotEmpty(quotarangejson))
                {
                    // The stored range is a serialized FilterCondition; it is rebuilt against the
                    // entity whose number is the quota source's primary key value, and the
                    // description is recomputed from it.
                    FilterCondition condition = SerializationUtils.fromJsonString(quotarangejson, FilterCondition.class);
                    MainEntityType mainType = MetadataServiceHelper.getDataEntityType((String) datasource.getPkValue());
                    FilterBuilder filterBuilder = new FilterBuilder(mainType, condition);
                    filterBuilder.buildFilter();
                    // 刷新描述
                    entry.set("quotarange", filterBuilder.getFilterStringDesc());
                }
            }
            // Captions for both property lists are resolved against the quota model entity, not
            // against the source bill.
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("msbd_quotamodel");
            String condDimensionJson = entry.getString("matchconditionjson");
            if (StringUtils.isNotEmpty(condDimensionJson))
            {
                StringJoiner condJoiner = new StringJoiner("+");
                JSONArray condFields = JSON.parseArray(condDimensionJson);
                for (Object obj : condFields)
                {
                    // Each stored key is turned into a dotted full caption and only its last
                    // segment is kept. For example, captions ending in "Material" and "Supplier"
                    // produce "Material+Supplier", and a caption without a dot is used whole. Keys
                    // whose caption comes back empty are skipped, so the text can hold fewer parts
                    // than the JSON.
                    String fieldFullName = EntityParseHelper.buildPropFullCaption(entityType, (String) obj);
                    if (StringUtils.isNotEmpty(fieldFullName))
                    {
                        String[] split = fieldFullName.split("\\.");
                        condJoiner.add(split[split.length - 1]);
                    }
                }
                entry.set("matchcondition", condJoiner.toString());
            }

            String quotacalresultJson = entry.getString("quotacalresultjson");
            if (StringUtils.isNotEmpty(quotacalresultJson))
            {
                StringJoiner resultJoiner = new StringJoiner("+");
                JSONArray resultFields = JSON.parseArray(quotacalresultJson);
                for (Object obj : resultFields)
                {
                    // Same last-segment trimming as the match condition, applied to the output
                    // result keys.
                    String fieldFullName = EntityParseHelper.buildPropFullCaption(entityType, (String) obj);
                    if (StringUtils.isNotEmpty(fieldFullName))
                    {
                        String[] split = fieldFullName.split("\\.");
                        resultJoiner.add(split[split.length - 1]);
                    }
                }
                entry.set("quotacalresult", resultJoiner.toString());
            }
        }
        // The rows were changed directly on their DynamicObjects, so the grid is refreshed
        // explicitly.
        getView().updateView("calsettingentity");
        getView().getModel().setDataChanged(false);// 设置为未改变状态，防止误判页面修改状态
    }

    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        int index = getModel().getEntryCurrentRowIndex("calsettingentity");
        DynamicObject dataSource = (DynamicObject) getModel().getValue("quotasource", index);
        DynamicObject quotaMapping = (DynamicObject) getModel().getValue("quotamapping", index);

        if (dataSource == null)
        {
            getView().showTipNotification(ResManager.loadKDString("请选择配额来源。", "QuotaSchemePlugin_0", "mpscmm-msbd-quotamodel"));
            return;
        }
        if (quotaMapping == null)
        {
            getView().showTipNotification(ResManager.loadKDString("请选择配额来源映射。", "QuotaSchemePlugin_6", "mpscmm-msbd-quotamodel"));
            return;
        }


        // The tree offers quota model properties that the mapping's column map fills from a
        // non-empty source column. quotarate, priority and any keys already chosen as output
        // result go into the exclude set. Example: targets {material, supplier, quotarate} with
        // result ["supplier"] give include {material, supplier, quotarate} and exclude {quotarate,
        // priority, supplier}.
        if ("matchcondition".equals(key))
        {
            // 选择匹配属性
            TreeNodeParams treeNodeParams = new TreeNodeParams();
            Set<String> includeProperties = new HashSet<>();
            DynamicObjectCollection colsMap = quotaMapping.getDynamicObjectCollection("colsmap");
            for (DynamicObject entry : colsMap)
            {
                String sourceBillCol = entry.getString("sourcebillcol");
                if (StringUtils.isNotEmpty(sourceBillCol))
                {
                    String targetObjCol = entry.getString("targetobjcol");
                    if (StringUtils.isNotEmpty(targetObjCol))
                    {
                        includeProperties.add(targetObjCol);
                    }
                }
            }
            treeNodeParams.setIncludeNodes(includeProperties);
            // 计算结果
            String quotaCalResultJson = (String) getModel().getValue("quotacalresultjson", index);
            Set<String> excludeProperties = new HashSet<>();
            excludeProperties.add("quotarate");
            excludeProperties.add("priority");
            if (StringUtils.isNotEmpty(quotaCalResultJson))
            {
                JSONArray fields = JSON.parseArray(quotaCalResultJson);
                for (Object obj : fields)
                {
                    excludeProperties.add((String) obj);
                }
            }
            treeNodeParams.setExcludeNodes(excludeProperties);

            // 已选择属性
            String conditionJson = (String) getModel().getValue("matchconditionjson", index);
            if (StringUtils.isNotEmpty(conditionJson))
            {
                Set<String> selectedProperties = new HashSet<>();
                JSONArray fields = JSON.parseArray(conditionJson);
                for (Object obj : fields)
                {
                    selectedProperties.add((String) obj);
                }
                treeNodeParams.setSelectedNodes(selectedProperties);
            }

            treeNodeParams.setMulti(true);// 多选
            // The action id "matchcondition" sends the popup's answer to the matching branch of
            // closedCallBack.
            PageShowHelper.showAttributeTreePage(getView(), "msbd_quotamodel", treeNodeParams,
                    new CloseCallBack(this, "matchcondition"), ResManager.loadKDString("配额匹配条件", "QuotaSchemePlugin_5", "mpscmm-msbd-quotamodel"));
        }

        // Mirrors the match condition branch, but this time the match condition keys are excluded,
        // so each selection keeps out what the other already holds.
        if ("quotacalresult".equals(key))
        {
            String conditionJson = (String) getModel().getValue("matchconditionjson", index);
            // 选择输出结果属性
            TreeNodeParams treeNodeParams = new TreeNodeParams();
            Set<String> includeProperties = new HashSet<>();
            DynamicObjectCollection colsMap = quotaMapping.getDynamicObjectCollection("colsmap");
            for (DynamicObject entry : colsMap)
            {
                String sourceBillCol = entry.getString("sourcebillcol");
                if (StringUtils.isNotEmpty(sourceBillCol))
                {
                    String targetObjCol = entry.getString("targetobjcol");
                    if (StringUtils.isNotEmpty(targetObjCol))
                    {
                        // 配额来源映射中的字段
                        includeProperties.add(targetObjCol);
                    }
                }
            }
            treeNodeParams.setIncludeNodes(includeProperties);
            Set<String> excludeProperties = new HashSet<>();
            excludeProperties.add("quotarate");
            excludeProperties.add("priority");
            if (StringUtils.isNotEmpty(conditionJson))
            {

                JSONArray fields = JSON.parseArray(conditionJson);
                for (Object obj : fields)
                {
                    excludeProperties.add((String) obj);
                }
            }
            treeNodeParams.setExcludeNodes(excludeProperties);

            // 已选择属性
            String calResultJson = (String) getModel().getValue("quotacalresultjson", index);
            if (StringUtils.isNotEmpty(calResultJson))
            {
                Set<String> selectedProperties = new HashSet<>();
                JSONArray fields = JSON.parseArray(calResultJson);
                for (Object obj : fields)
                {
                    selectedProperties.add((String) obj);
                }
                treeNodeParams.setSelectedNodes(selectedProperties);
            }

            treeNodeParams.setMulti(true);// 多选
            PageShowHelper.showAttributeTreePage(getView(), "msbd_quotamodel", treeNodeParams,
                    new CloseCallBack(this, "quotacalresult"), ResManager.loadKDString("输出结果", "QuotaSchemePlugin_3", "mpscmm-msbd-quotamodel"));

        }

        // The filter page is built on the mapping's source bill entity; if the mapping has no
        // source bill, the click does nothing and shows no tip.
        if ("quotarange".equals(key))
        {
            DynamicObject sourceBill = quotaMapping.getDynamicObject("sourcebill");
            if (sourceBill != null)
            {
                String entityNumber = sourceBill.getString("number");
                String quotaRangeJson = (String) getModel().getValue("quotarangejson_tag", index);
                // The existing filter JSON and its description are handed over so the page opens
                // on the current range.
                FilterParams filterParams = new FilterParams(quotaRangeJson, (String) getModel().getValue("quotarange", index));
                PageShowHelper.showDataFilterPage(getView(), entityNumber, filterParams,
                        new CloseCallBack(this, "quotarange"), ResManager.loadKDString("参考数据范围", "QuotaSchemePlugin_4", "mpscmm-msbd-quotamodel"));

            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        String name = e.getProperty().getName();
        IDataModel model = getModel();
        if ("quotasource".equals(name))
        {
            // 清空范围、匹配条件、计算结果，并重新带出配额映射
            int index = model.getEntryCurrentRowIndex("calsettingentity");
            // Range, match condition and output result, with their JSON, are cleared on the
            // current row, because they refer to the previous source's fields.
            model.setValue("quotarange", null, index);
            model.setValue("quotarangejson_tag", null, index);
            model.setValue("matchcondition", null, index);
            model.setValue("matchconditionjson", null, index);
            model.setValue("quotacalresult", null, index);
            model.setValue("quotacalresultjson", null, index);

            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (newValue != null)
            {
                String number = newValue.getString("number");
                QFilter sourceBill = new QFilter("sourcebill.number", "=", number);
                QFilter targetBill = new QFilter("targetobj.number", "=", "msbd_quotamodel");
                QFilter enable = new QFilter("isenable", "=", Boolean.TRUE);
                // Only enabled mappings from this source bill to the quota model are loaded, with
                // just their id. When several match, the first returned is used; when none match,
                // the mapping is cleared.
                DynamicObject[] mappings = BusinessDataServiceHelper.load("sbs_billfieldmapping", "id", new QFilter[]{sourceBill, targetBill, enable});
                if (mappings != null && mappings.length > 0)
                {
                    model.setValue("quotamapping", mappings[0], index);
                }
                else
                {
                    model.setValue("quotamapping", null, index);
                }
            }
            else
            {
                model.setValue("quotamapping", null, index);
            }

            // 清空配额维度
            if (newValue == null || newValue != null && !newValue.equals(oldValue))
            {
                model.setValue("quotacategory", null, index);
            }
        }

        if ("matchcondition".equals(name))
        {
            // Emptying the text also drops the stored keys; otherwise afterBindData would rebuild
            // the text from them on the next load.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty(newValue))
            {
                getModel().setValue("matchconditionjson", null);
            }
        }
        if ("quotacalresult".equals(name))
        {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty(newValue))
            {
                getModel().setValue("quotacalresultjson", null);
            }
        }

        if ("quotarange".equals(name))
        {
            // Both quotarangejson and quotarangejson_tag are cleared, though only the tag field is
            // read elsewhere in this class.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty(newValue))
            {
                getModel().setValue("quotarangejson", null);
                getModel().setValue("quotarangejson_tag", null);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt)
    {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();

        if ("matchcondition".equals(actionId))
        {
            // The texts are joined for display and the ids are stored as a JSON list. Example:
            // [{id:"material",text:"Material"},{id:"supplier",text:"Supplier"}] gives
            // "Material+Supplier" and ["material","supplier"].
            String data = (String) returnData;// [{id:'',text:''}]
            if (StringUtils.isNotEmpty(data))
            {
                JSONArray fields = JSON.parseArray(data);
                if (fields != null)
                {
                    StringJoiner nameJoiner = new StringJoiner("+");
                    List<String> keyList = new ArrayList<>();
                    for (Object obj : fields)
                    {
                        JSONObject field = (JSONObject) obj;
                        String id = (String) field.get("id");
                        String text = (String) field.get("text");
                        nameJoiner.add(text);
                        keyList.add(id);
                    }
                    IDataModel model = getModel();
                    // Writes to whichever row is current when the popup closes.
                    int index = model.getEntryCurrentRowIndex("calsettingentity");
                    model.setValue("matchcondition", nameJoiner.toString(), index);
                    model.setValue("matchconditionjson", JSON.toJSONString(keyList), index);
                }
            }
        }

        if ("quotacalresult".equals(actionId))
        {
            // Same {id,text} handling as the match condition branch, written to the output result
            // fields.
            String data = (String) returnData;// [{id:'',text:''}]
            if (StringUtils.isNotEmpty(data))
            {
                JSONArray fields = JSON.parseArray(data);
                if (fields != null)
                {
                    StringJoiner joiner = new StringJoiner("+");
                    List<String> keyList = new ArrayList<>();
                    for (Object obj : fields)
                    {
                        JSONObject field = (JSONObject) obj;
                        String id = (String) field.get("id");
                        String text = (String) field.get("text");
                        joiner.add(text);
                        keyList.add(id);
                    }
                    IDataModel model = getModel();
                    int index = model.getEntryCurrentRowIndex("calsettingentity");
                    model.setValue("quotacalresult", joiner.toString(), index);
                    model.setValue("quotacalresultjson", JSON.toJSONString(keyList), index);
                }
            }
        }

        if ("quotarange".equals(actionId))
        {
            // The filter page returns a map: its filterJson goes into the tag field that
            // afterBindData and click read, and its filterDesc becomes the visible text.
            Map<String, String> returnMap = (HashMap<String, String>) returnData;
            if (returnMap != null)
            {
                String filterJson = returnMap.get("filterJson");
                String filterDesc = returnMap.get("filterDesc");
                IDataModel model = getModel();
                int index = model.getEntryCurrentRowIndex("calsettingentity");
                model.setValue("quotarange", filterDesc, index);
                model.setValue("quotarangejson_tag", filterJson, index);
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent)
    {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("quotasource".equals(name))
        {
            Set<String> entitys = new HashSet<String>();

            // 先根据映射表中的设定，动态得出支持的单据。
            entitys = FieldMapHelper.getSrcEntityByTargetEntity("msbd_quotamodel", entitys);//配额模型
            beforeF7SelectEvent.addCustomQFilter(new QFilter("number", "in", entitys));
        }

        if ("quotacategory".equals(name))
        {
            // Uses the row the lookup was opened on, not the grid's current row index.
            int row = beforeF7SelectEvent.getRow();
            DynamicObject quotaSource = (DynamicObject) getModel().getValue("quotasource", row);
            if (quotaSource != null)
            {
                String entityNumber = quotaSource.getString("number");
                QFilter srcentity = new QFilter("quotasrcentity", "=", entityNumber);
                // The category must belong to the chosen source entity, and its enable field must
                // equal the string "1".
                QFilter enable = new QFilter("enable", "=", "1");
                beforeF7SelectEvent.addCustomQFilter(srcentity.and(enable));
            }
            else
            {
                // Cancelling keeps the category lookup closed until a quota source is chosen on
                // that row.
                beforeF7SelectEvent.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请选择配额来源。", "QuotaSchemePlugin_0", "mpscmm-msbd-quotamodel"));
            }
        }
    }

}
