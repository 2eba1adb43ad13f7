package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Stand-in for the platform's data set column type: names the Java type a column holds and
 * converts appended values to it.
 */
public class DataType {

    public static final DataType StringType = new DataType("String");
    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final kd.bos.algo.datatype.DateType DateType = new kd.bos.algo.datatype.DateType();
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType TimestampType = new DataType("Timestamp");
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The value as this type holds it (null stays null). */
    Object convert(Object v) {
        if (v == null || this == AnyType) {
            return v;
        }
        switch (name) {
            case "String":
                return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
            case "Long":
                return v instanceof Long ? v : Values.toBigDecimal(v).longValue();
            case "Integer":
                return v instanceof Integer ? v : Values.toBigDecimal(v).intValue();
            case "BigDecimal":
                return Values.toBigDecimal(v);
            case "Boolean":
                return Values.toBoolean(v);
            case "Date":
                return Values.toDate(v);
            case "Timestamp":
                Date d = Values.toDate(v);
                return d instanceof Timestamp ? d : new Timestamp(d.getTime());
            default:
                return v;
        }
    }

    /** The type of a value, for columns made from values (expressions, unions). */
    static DataType of(Object v) {
        if (v instanceof String) {
            return StringType;
        } else if (v instanceof Long) {
            return LongType;
        } else if (v instanceof Integer) {
            return IntegerType;
        } else if (v instanceof BigDecimal || v instanceof Number) {
            return BigDecimalType;
        } else if (v instanceof Boolean) {
            return BooleanType;
        } else if (v instanceof Timestamp) {
            return TimestampType;
        } else if (v instanceof Date) {
            return DateType;
        }
        return AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
