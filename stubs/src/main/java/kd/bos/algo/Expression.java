// Stand-in for the host platform (kd.bos): the filter expressions that DataSet.filter and
// QFilter.of take, evaluated against one row at a time.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class Expression {
    private final List<String> tokens = new ArrayList<>();
    private Function<String, Object> resolver;
    private int pos;

    public Expression(String text) {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (i < text.length()) {
                    if (text.charAt(i) == '\'' && (i + 1 >= text.length() || text.charAt(i + 1) != '\'')) {
                        break;
                    }
                    if (text.charAt(i) == '\'') {
                        i++;
                    }
                    sb.append(text.charAt(i++));
                }
                i++;
                tokens.add(sb.toString());
            } else if ("<>!=".indexOf(c) >= 0) {
                int j = i + 1;
                if (j < text.length() && "<>=".indexOf(text.charAt(j)) >= 0) {
                    j++;
                }
                tokens.add(text.substring(i, j));
                i = j;
            } else if ("(),".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                int j = i;
                while (j < text.length() && !Character.isWhitespace(text.charAt(j))
                        && "<>!=(),'".indexOf(text.charAt(j)) < 0) {
                    j++;
                }
                tokens.add(text.substring(i, j));
                i = j;
            }
        }
    }

    /** Evaluates the expression; names are looked up through the resolver. */
    public boolean test(Function<String, Object> resolver) {
        this.resolver = resolver;
        this.pos = 0;
        return Boolean.TRUE.equals(or());
    }

    private boolean is(String word) {
        return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
    }

    private Object or() {
        Object left = and();
        while (is("or")) {
            pos++;
            Object right = and();
            left = Boolean.TRUE.equals(left) || Boolean.TRUE.equals(right);
        }
        return left;
    }

    private Object and() {
        Object left = not();
        while (is("and")) {
            pos++;
            Object right = not();
            left = Boolean.TRUE.equals(left) && Boolean.TRUE.equals(right);
        }
        return left;
    }

    private Object not() {
        if (is("not")) {
            pos++;
            return !Boolean.TRUE.equals(not());
        }
        Object left = primary();
        if (is("in")) {
            pos += 2;
            List<Object> values = new ArrayList<>();
            while (!is(")")) {
                values.add(primary());
                if (is(",")) {
                    pos++;
                }
            }
            pos++;
            return compare(left, "in", values);
        }
        if (pos < tokens.size() && "=<>!".indexOf(tokens.get(pos).charAt(0)) >= 0) {
            String cp = tokens.get(pos++);
            return compare(left, cp, primary());
        }
        return left;
    }

    private Object primary() {
        String t = tokens.get(pos++);
        if ("(".equals(t)) {
            Object v = or();
            pos++;
            return v;
        }
        if (t.startsWith("'")) {
            return t.substring(1);
        }
        if ("null".equalsIgnoreCase(t)) {
            return null;
        }
        if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
            return Boolean.valueOf(t.toLowerCase());
        }
        if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '-') {
            return new BigDecimal(t);
        }
        return resolver.apply(t);
    }

    /** Numbers by value, references by primary key, dates by time, the rest by equality. */
    public static boolean compare(Object left, String cp, Object right) {
        left = left instanceof DynamicObject ? ((DynamicObject) left).getPkValue() : left;
        right = right instanceof DynamicObject ? ((DynamicObject) right).getPkValue() : right;
        switch (cp.toLowerCase()) {
            case "=":
            case "==":
                return equal(left, right);
            case "<>":
            case "!=":
                return !equal(left, right);
            case "in":
                Collection<?> values = right instanceof Collection ? (Collection<?>) right
                        : right instanceof Object[] ? java.util.Arrays.asList((Object[]) right)
                        : java.util.Collections.singletonList(right);
                for (Object value : values) {
                    if (compare(left, "=", value)) {
                        return true;
                    }
                }
                return false;
            default:
                if (left == null || right == null) {
                    return false;
                }
                int c = order(left, right);
                return cp.equals(">") ? c > 0 : cp.equals(">=") ? c >= 0 : cp.equals("<") ? c < 0 : c <= 0;
        }
    }

    private static boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
        }
        if (number(a) != null && number(b) != null && (a instanceof Number || b instanceof Number)) {
            return number(a).compareTo(number(b)) == 0;
        }
        return order(a, b) == 0;
    }

    private static int order(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (number(a) != null && number(b) != null) {
            return number(a).compareTo(number(b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal((String) v);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
