// Stand-in for the host platform (kd.bos): a field as the metadata declares it (caption, type, the
// referenced entity of a basedata field, the table column).
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final JSONObject meta;
    private final IDataEntityType parent;

    public FieldProp(String name, JSONObject meta, IDataEntityType parent) {
        this.name = name;
        this.meta = meta;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(meta.getString("caption"));
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    /** text, basedata, checkbox, integer, decimal or date. */
    public String getType() {
        return meta.getString("type");
    }

    /** The entity a basedata field refers to. */
    public String getBaseEntityId() {
        return meta.getString("entity");
    }

    public String getColumn() {
        return meta.getString("column");
    }
}
