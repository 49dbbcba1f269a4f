// Stand-in for the host platform (kd.bos): loading records from the in-memory store. Loading returns
// copies; the select list is ignored and whole records load.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

/**
 * Each load reads the in-memory store and returns copies of the stored records.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject obj = pk == null ? null : Store.table(entityName).get(pk);
        return obj == null ? null : obj.copy();
    }

    /**
     * The platform serves this from a cache; this stub has no cache and reads the store on every
     * call.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        List<DynamicObject> found = Store.load(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingleFromCache(entityName, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : Store.load(entityName, filters)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }
}
