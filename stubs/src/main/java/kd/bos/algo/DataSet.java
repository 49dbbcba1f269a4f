// Stand-in for the host platform (kd.bos): an in-memory list of rows; iterating does not use it up.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DataSet implements Iterable<Row> {
    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows));
    }

    /**
     * This stub's close does nothing, while the platform's DataSet frees the resources it holds
     * when closed.
     */
    public void close() {
    }

    public DataSet filter(String expression) {
        return filter(expression, Collections.emptyMap());
    }

    /** Names resolve to a column, else to a parameter, else to null. */
    public DataSet filter(String expression, Map<String, Object> params) {
        Expression expr = new Expression(expression);
        List<Row> result = new ArrayList<>();
        for (Row row : rows) {
            if (expr.test(name -> row.getValues().containsKey(name) ? row.get(name) : params.get(name))) {
                result.add(row);
            }
        }
        return new DataSet(result);
    }

    public DataSet select(String columns) {
        List<Row> result = new ArrayList<>();
        for (Row row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String column : columns.split(",")) {
                values.put(column.trim(), row.get(column.trim()));
            }
            result.add(new Row(values));
        }
        return new DataSet(result);
    }

    /** Each entry is "col" or "col desc"; nulls sort first. */
    public DataSet orderBy(String[] columns) {
        Comparator<Row> order = (a, b) -> 0;
        for (String column : columns) {
            String[] parts = column.trim().split("\\s+");
            Comparator<Row> one = (a, b) -> compare(a.get(parts[0]), b.get(parts[0]));
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? one.reversed() : one);
        }
        List<Row> result = new ArrayList<>(rows);
        result.sort(order);
        return new DataSet(result);
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return Expression.compare(a, "<", b) ? -1 : Expression.compare(a, ">", b) ? 1 : 0;
    }

    public DataSet union(DataSet other) {
        List<Row> result = new ArrayList<>(rows);
        result.addAll(other.rows);
        return new DataSet(result);
    }

    public GroupbyDataSet groupBy(String[] columns) {
        return new GroupbyDataSet(columns);
    }

    /** groupBy(columns).sum(column).finish(): the group columns plus the BigDecimal sum. */
    public class GroupbyDataSet {
        private final String[] columns;
        private final List<String> sums = new ArrayList<>();

        GroupbyDataSet(String[] columns) {
            this.columns = columns;
        }

        public GroupbyDataSet sum(String column) {
            sums.add(column);
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
            for (Row row : rows) {
                List<Object> key = new ArrayList<>();
                Map<String, Object> values = new LinkedHashMap<>();
                for (String column : columns) {
                    key.add(row.get(Objects.requireNonNull(column, "group-by column")));
                    values.put(column, row.get(column));
                }
                Map<String, Object> group = groups.computeIfAbsent(key, k -> values);
                for (String column : sums) {
                    BigDecimal sum = (BigDecimal) group.getOrDefault(column, BigDecimal.ZERO);
                    BigDecimal value = row.getBigDecimal(column);
                    group.put(column, value == null ? sum : sum.add(value));
                }
            }
            List<Row> result = new ArrayList<>();
            for (Map<String, Object> group : groups.values()) {
                result.add(new Row(group));
            }
            return new DataSet(result);
        }
    }
}
