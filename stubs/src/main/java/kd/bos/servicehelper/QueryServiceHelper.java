// Stand-in for the host platform (kd.bos): queries over the in-memory store, one row per row of the
// entry that the selected or filtered paths name, else one row per record.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

/**
 * Rows are built from store records, one per matching entry row when a selected or filtered path
 * starts at an entry, and are then ordered and cut to top.
 */
public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        Map<String, String> columns = new LinkedHashMap<>();
        List<String> paths = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+(?i)as\\s+");
            columns.put(parts.length > 1 ? parts[1].trim() : parts[0], parts[0]);
            paths.add(parts[0]);
        }
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    paths.addAll(filter.getProperties());
                }
            }
        }
        List<Row> rows = new ArrayList<>();
        // The platform runs this query against its database; this stub reads every stored record
        // and filters it in memory, and algoKey is not used.
        for (DynamicObject record : Store.load(entityName, null)) {
            String entry = null;
            for (String path : paths) {
                String first = path.split("\\.")[0];
                if (record.getValues().get(first) instanceof DynamicObjectCollection) {
                    entry = first;
                    break;
                }
            }
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null)
                    : new ArrayList<>(record.getDynamicObjectCollection(entry));
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Map<String, DynamicObject> current = Collections.singletonMap(entry, entryRow);
                if (Store.matches(record, current, filters)) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (Map.Entry<String, String> column : columns.entrySet()) {
                        values.put(column.getKey(), Store.read(record, column.getValue(), current));
                    }
                    rows.add(new Row(values));
                }
            }
        }
        DataSet result = new DataSet(rows);
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            result = result.orderBy(orderBys.split(","));
        }
        if (top >= 0) {
            List<Row> limited = new ArrayList<>();
            for (Row row : result) {
                if (limited.size() < top) {
                    limited.add(row);
                }
            }
            result = new DataSet(limited);
        }
        return result;
    }
}
