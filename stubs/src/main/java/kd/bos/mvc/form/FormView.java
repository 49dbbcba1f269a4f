// Stand-in for the host platform (kd.bos): an open form. Opening reads the form's metadata, creates its model
// and plug-ins, and calls registerListener, beforeBindData and afterBindData. The methods marked
// "host action" are what a user does; the getters after them read back what the form showed.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Each open form holds a model, plug-ins and controls built on first getControl and cached by key;
 * host actions fire plug-in events, and tips, confirms, child forms, return data and enable or
 * visible flags are recorded for the getters to read back.
 */
public class FormView implements IFormView {
    private static int pageCount;
    private final String pageId = "page" + (++pageCount);
    private final FormShowParameter parameter;
    private final FormView parent;
    private final MainEntityType type;
    private final DataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private FormView child;
    private ConfirmCallBackListener confirmListener;
    private String confirmMessage;
    private String lastTip;
    private Object returnData;
    private boolean closed;

    protected FormView(FormShowParameter parameter, FormView parent, boolean list) {
        this.parameter = parameter;
        this.parent = parent;
        type = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        DynamicObject data = parameter.getPkId() == null || list ? new DynamicObject(parameter.getFormId())
                : BusinessDataServiceHelper.loadSingle(parameter.getPkId(), parameter.getFormId());
        model = new DataModel(this, type, data);
        for (String plugin : type.getPlugins(list)) {
            AbstractFormPlugin instance = TypesContainer.createInstance(plugin);
            instance.setView(this);
            plugins.add(instance);
        }
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
    }

    /** Host action: opens a form by id, on the stored record pkId when it is not null. */
    public static FormView open(String formId, Object pkId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        return new FormView(parameter, null, false);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            FieldProp field = (FieldProp) type.getAllFields().get(key);
            String className = field != null ? ("basedata".equals(field.getType()) ? "BasedataEdit" : "TextEdit")
                    : type.getControls().get(key);
            control = className == null ? new Control() : newControl(className);
            control.setKey(key);
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setProperty(field);
            }
            controls.put(key, control);
        }
        return (T) control;
    }

    private static Control newControl(String className) {
        switch (className) {
            case "BasedataEdit":
                return new BasedataEdit();
            case "TextEdit":
                return new TextEdit();
            case "BillList":
                return TypesContainer.createInstance("kd.bos.list.BillList");
            default:
                return TypesContainer.createInstance("kd.bos.form.control." + className);
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void showForm(FormShowParameter fp) {
        child = new FormView(fp, this, false);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData));
        }
    }

    /**
     * The platform shows the tip to the user; this stub only keeps the latest message, and each
     * call replaces the one before.
     */
    @Override
    public void showTipNotification(String message) {
        lastTip = message;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    /**
     * The platform shows a dialog shaped by the options and confirm type; this stub ignores both
     * and only keeps the message and listener until answerConfirm.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirmMessage = message;
        confirmListener = listener;
    }

    /**
     * Empty body in this stub, unlike the platform, which pushes model values to the displayed
     * controls; here nothing is drawn, so there is nothing to refresh.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    /** Host action: the user clicks a control. */
    public void click(String key) {
        getControl(key).click();
    }

    /** Host action: the user clicks a toolbar item; the host closes the form on bar_close. */
    public void clickItem(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        plugins.forEach(p -> p.beforeItemClick(before));
        if (!before.isCancel()) {
            ItemClickEvent click = new ItemClickEvent(this, itemKey);
            plugins.forEach(p -> p.itemClick(click));
            if ("bar_close".equals(itemKey)) {
                close();
            }
        }
    }

    /**
     * Host action: F7 on a reference field at a row. Returns the records of the referenced entity
     * that pass the listeners' filters, or null when a listener cancelled.
     */
    public List<DynamicObject> f7(String key, int row) {
        BasedataEdit edit = getControl(key);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit.getProperty(), row);
        for (BeforeF7SelectListener listener : edit.getF7Listeners()) {
            listener.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
        filters.add(((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getFilter());
        return Store.load(((FieldProp) edit.getProperty()).getBaseEntityId(), filters.toArray(new QFilter[0]));
    }

    /** Host action: the user answers the open confirm box. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        confirmListener = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(listener.getCallBackId(), result));
    }

    public String getConfirmMessage() {
        return confirmListener == null ? null : confirmMessage;
    }

    public String getLastTip() {
        return lastTip;
    }

    public FormView getChild() {
        return child;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public Boolean isEnable(String key) {
        return enabled.get(key);
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }
}
