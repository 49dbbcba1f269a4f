// Stand-in for the host platform (kd.bos): a data record, an entity name plus its property values.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /** A dotted path walks references; a segment on an entry collection gives null. */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return values.get(name);
        }
        Object ref = values.get(name.substring(0, dot));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /**
     * This stub always reads the property named "id", while the platform's record reads whichever
     * property its type declares as the primary key.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : new BigDecimal(v.toString()).intValue();
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** An entry: an empty collection is created and kept when absent. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v == null) {
            v = new DynamicObjectCollection(name);
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    /** A deep copy, so a loaded record does not share state with the store. */
    public DynamicObject copy() {
        return copy(new IdentityHashMap<>());
    }

    DynamicObject copy(Map<Object, Object> seen) {
        if (seen.containsKey(this)) {
            return (DynamicObject) seen.get(this);
        }
        DynamicObject result = new DynamicObject(entityName);
        seen.put(this, result);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            result.values.put(e.getKey(), copyValue(e.getValue(), seen));
        }
        return result;
    }

    static Object copyValue(Object v, Map<Object, Object> seen) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).copy(seen);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection rows = new DynamicObjectCollection(src.getEntryName());
            for (DynamicObject row : src) {
                rows.add(row.copy(seen));
            }
            return rows;
        }
        if (v instanceof Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) v).getTime());
        }
        return v;
    }

    @Override
    public String toString() {
        return entityName + "#" + getPkValue();
    }
}
