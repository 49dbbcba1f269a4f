// Stand-in for the host platform (kd.bos): a query condition on property paths. and/or change the
// filter itself and fold left to right, each added filter as one unit.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.Expression;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * A filter is either one property comparison or a parsed expression, followed by a list of AND or
 * OR nested filters; test and toString both walk that list in insertion order.
 */
public class QFilter {
    private String property;
    private String cp;
    private Object value;
    private Expression expression;
    private String expressionText;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    private QFilter() {
    }

    public static QFilter of(String expression) {
        QFilter filter = new QFilter();
        filter.expressionText = expression;
        filter.expression = new Expression(expression);
        return filter;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"AND", filter});
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"OR", filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Evaluates the filter, reading each property path through the resolver. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = expression != null ? expression.test(resolver)
                : Expression.compare(resolver.apply(property), cp, value);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = "AND".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** The property paths this filter and its nested filters read. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        if (property != null) {
            properties.add(property);
        }
        for (Object[] nest : nests) {
            properties.addAll(((QFilter) nest[1]).getProperties());
        }
        return properties;
    }

    @Override
    public String toString() {
        String text = expression != null ? expressionText : property + " " + cp + " "
                + ("in".equalsIgnoreCase(cp) && !(value instanceof Collection || value instanceof Object[])
                        ? "(" + literal(value) + ")" : literal(value));
        String lastOp = null;
        for (Object[] nest : nests) {
            QFilter filter = (QFilter) nest[1];
            if (lastOp != null && !lastOp.equals(nest[0])) {
                text = "(" + text + ")";
            }
            text += " " + nest[0] + " " + (filter.nests.isEmpty() ? filter.toString() : "(" + filter + ")");
            lastOp = (String) nest[0];
        }
        return text;
    }

    private static String literal(Object value) {
        if (value instanceof Collection || value instanceof Object[]) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            return values.stream().map(QFilter::literal).collect(Collectors.joining(",", "(", ")"));
        }
        if (value instanceof DynamicObject) {
            return literal(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
