/*
 * Turns a field key from an entity's property tree into its display caption, prefixing the entry's
 * caption when the field sits in an entry.
 */
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

/**
 * @description: 实体元数据解析帮助类
 */
public class EntityParseHelper {

    /**
     * 按属性树的字段标识（"field" 或 "entry.field"）拼接字段全称，如"分录.字段"；字段已不存在时返回空串
     */
    public static String buildPropFullCaption(MainEntityType entityType, String key) {
        // Only the last segment is looked up, so the field must be unique by name across the
        // entity.
        String[] names = key.split("\\.");
        IDataEntityProperty field = entityType.getAllFields().get(names[names.length - 1]);
        if (field == null) {
            return "";
        }
        String caption = field.getDisplayName().getLocaleValue();
        if (names.length == 1) {
            // A bare name that belongs to an entry yields "", because the key must name the entry
            // too.
            return field.getParent() instanceof EntryType ? "" : caption;
        }
        // Example: "entryentity.material" yields entry caption + "." + material caption only when
        // the field's parent entry is named "entryentity"; three or more segments yield "".
        if (names.length == 2 && field.getParent() instanceof EntryType && field.getParent().getName().equals(names[0])) {
            return field.getParent().getDisplayName().getLocaleValue() + "." + caption;
        }
        return "";
    }
}
