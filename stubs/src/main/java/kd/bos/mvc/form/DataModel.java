// Stand-in for the host platform (kd.bos): a form's data over one record. A setValue that changes a value
// outside beginInit/endInit marks the data changed and tells every plug-in of the form.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Expression;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.Store;

public class DataModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean init;
    private boolean dataChanged;

    DataModel(FormView view, MainEntityType type, DynamicObject data) {
        this.view = view;
        this.type = type;
        this.data = data;
    }

    private String entryOf(String key) {
        IDataEntityProperty field = type.getAllFields().get(key);
        return field != null && field.getParent() instanceof EntryType ? field.getParent().getName() : null;
    }

    /** The record or entry row that holds the field, or null when the row does not exist. */
    private DynamicObject holder(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, current(key));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, current(key));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        if (holder == null) {
            return;
        }
        FieldProp field = (FieldProp) type.getAllFields().get(key);
        Object newValue = Store.convert(value, field.getType());
        Object oldValue = holder.get(key);
        holder.set(key, newValue);
        if (!init && !Expression.compare(oldValue, "=", newValue)) {
            dataChanged = true;
            PropertyChangedArgs args = new PropertyChangedArgs(field, new ChangeData[] {new ChangeData(oldValue, newValue, row)});
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    private int current(String key) {
        String entry = entryOf(key);
        return entry == null ? 0 : getEntryCurrentRowIndex(entry);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    /** Host action: the user moves to a row of the entry. */
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    /** Host action: the user adds a row to the entry; it becomes the current row. */
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        rows.addNew();
        dataChanged = true;
        setEntryCurrentRowIndex(entry, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryData(String entry) {
        data.getDynamicObjectCollection(entry).clear();
        dataChanged = true;
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }
}
