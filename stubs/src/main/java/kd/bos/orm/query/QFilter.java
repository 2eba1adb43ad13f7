package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's query filter: "property compare value", with more filters joined by
 * and/or. Properties are paths as in a query's selectors ("org.number", "entryentity.qty",
 * "orgs.fbasedataid.id"). Compare types: = != <> > >= < <= in, not in, like, not like, is null,
 * is not null; sqlExpress puts SQL text in place of the value. Joined filters apply left to right:
 * a.and(b).or(c) is ((a AND b) OR c).
 *
 * <p>toString() gives the text that DataSet.filter parses: {@code property op value}, a joined
 * filter as {@code (left) AND (right)} / {@code (left) OR (right)}; text values in single quotes
 * (quotes doubled), numbers plain, booleans true/false, dates as 'yyyy-MM-dd HH:mm:ss', a data
 * entity as its key, in-lists as {@code in (v1,v2)}, null checks as {@code property is null}.
 * Example: {@code (number like '%a%') OR (name like '%a%')}.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private boolean expressValue;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    /** property cp (sql): the value is SQL text put into the statement as it is. */
    public static QFilter sqlExpress(String property, String cp, String sql) {
        QFilter f = new QFilter(property, cp, sql);
        f.expressValue = true;
        return f;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The value as given (the same list object for in-lists). */
    public Object getOriginValue() {
        return value;
    }

    /**
     * The filter as SQL: columnOf gives the column expression of a property path, the values go
     * to params in the order of their ?s.
     */
    public String toSql(Function<String, String> columnOf, List<Object> params) {
        String sql = condition(columnOf.apply(property), params);
        for (Object[] nest : nests) {
            sql = "(" + sql + ") " + nest[0] + " (" + ((QFilter) nest[1]).toSql(columnOf, params) + ")";
        }
        return sql;
    }

    private String condition(String column, List<Object> params) {
        if (expressValue) {
            return column + " " + cp + " (" + value + ")";
        }
        switch (cp) {
            case "is null":
            case "is not null":
                return column + " " + cp;
            case "in":
            case "not in":
                List<Object> values = values(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1=0" : "1=1";
                }
                StringBuilder sb = new StringBuilder(column).append(' ').append(cp).append(" (");
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i == 0 ? "?" : ",?");
                    params.add(sqlValue(values.get(i)));
                }
                return sb.append(')').toString();
            default:
                if (value == null) {
                    return column + ("=".equals(cp) ? " is null" : " is not null");
                }
                params.add(sqlValue(value));
                return column + " " + ("<>".equals(cp) ? "!=" : cp) + " ?";
        }
    }

    private static Object sqlValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v;
    }

    private static List<Object> values(Object v) {
        List<Object> values = new ArrayList<>();
        if (v instanceof Collection) {
            values.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                values.add(Array.get(v, i));
            }
        } else {
            values.add(v);
        }
        return values;
    }

    @Override
    public String toString() {
        String text = property + " " + cp + text();
        for (Object[] nest : nests) {
            text = "(" + text + ") " + nest[0] + " (" + nest[1] + ")";
        }
        return text;
    }

    private String text() {
        if (expressValue) {
            return " (" + value + ")";
        }
        if (cp.endsWith("null")) {
            return "";
        }
        if (cp.endsWith("in")) {
            StringBuilder sb = new StringBuilder(" (");
            List<Object> values = values(value);
            for (int i = 0; i < values.size(); i++) {
                sb.append(i == 0 ? "" : ",").append(literal(values.get(i)));
            }
            return sb.append(')').toString();
        }
        return " " + literal(value);
    }

    private static String literal(Object v) {
        v = sqlValue(v);
        if (v == null) {
            return "null";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof Date) {
            v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
