// Stand-in for the host platform (kd.bos): one row of a DataSet, values by column name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String column) {
        return values.get(column);
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String column) {
        Object v = get(column);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Long getLong(String column) {
        BigDecimal v = getBigDecimal(column);
        return v == null ? null : v.longValue();
    }

    public Integer getInteger(String column) {
        BigDecimal v = getBigDecimal(column);
        return v == null ? null : v.intValue();
    }

    public Date getDate(String column) {
        return (Date) get(column);
    }
}
