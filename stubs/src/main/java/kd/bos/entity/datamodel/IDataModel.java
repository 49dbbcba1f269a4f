// Stand-in for the host platform (kd.bos): a form's data; entry fields are read and set on a row, by default the entry's current row.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entry);

    int getEntryCurrentRowIndex(String entry);

    void deleteEntryData(String entry);

    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);

    boolean getDataChanged();
}
