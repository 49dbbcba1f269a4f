// Stand-in for the host platform (kd.bos): a field of an entity or entry type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    IDataEntityType getParent();
}
