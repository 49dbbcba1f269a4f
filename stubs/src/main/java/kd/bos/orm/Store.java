// Stand-in for the host platform (kd.bos): the in-memory data store behind the service helpers.
// Records are kept per entity by primary key; preset data comes from classpath data/<entity>.json.
package kd.bos.orm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();
    private static long nextId = 100000L;

    private Store() {
    }

    /** Empties the store; preset data loads again on next use. */
    public static synchronized void clear() {
        DATA.clear();
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(DATA.keySet());
    }

    public static synchronized Map<Object, DynamicObject> table(String entity) {
        Map<Object, DynamicObject> table = DATA.get(entity);
        if (table == null) {
            table = new LinkedHashMap<>();
            DATA.put(entity, table);
            try (InputStream in = Store.class.getClassLoader().getResourceAsStream("data/" + entity + ".json")) {
                if (in != null) {
                    JSONArray records = JSON.parseObject(in, StandardCharsets.UTF_8, JSONArray.class);
                    for (Object record : records) {
                        DynamicObject obj = new DynamicObject(entity);
                        for (Map.Entry<String, Object> e : ((JSONObject) record).entrySet()) {
                            Object v = e.getValue();
                            obj.set(e.getKey(), v instanceof Integer ? Long.valueOf((Integer) v) : v);
                        }
                        table.put(obj.getPkValue(), obj);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return table;
    }

    /** Stores a copy, giving a new Long id to the record and to entry rows that have none. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getEntityName()).put(obj.getPkValue(), obj.copy());
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getPkValue() == null) {
            obj.set("id", nextId++);
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    /** Copies of the records that pass every filter. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            if (matches(obj, new HashMap<>(), filters)) {
                result.add(obj.copy());
            }
        }
        return result;
    }

    public static boolean matches(DynamicObject obj, Map<String, DynamicObject> rows, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> read(obj, path, rows))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads a property path: a segment naming an entry walks its current row (from rows), a
     * segment on a reference walks into it, and a path ending on an object gives its pk.
     */
    public static Object read(DynamicObject obj, String path, Map<String, DynamicObject> rows) {
        Object current = obj;
        for (String segment : path.trim().split("\\.")) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            current = ((DynamicObject) current).getValues().get(segment);
            if (current instanceof DynamicObjectCollection) {
                current = rows.get(segment);
            }
        }
        return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
    }

    /** Converts a value as a field of the given type holds it. */
    public static Object convert(Object value, String type) {
        if ("checkbox".equals(type)) {
            return DynamicObject.toBoolean(value);
        }
        return value;
    }
}
