// Stand-in for the host platform (kd.bos): an entry (a child table) of an entity.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class EntryType implements IDataEntityType {
    private final String name;
    private final String caption;
    private final MainEntityType parent;

    public EntryType(String name, String caption, MainEntityType parent) {
        this.name = name;
        this.caption = caption;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(caption);
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }
}
