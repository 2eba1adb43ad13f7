package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

/**
 * Stand-in for the platform's data set row: values read by column name (ignoring case) or
 * position, converted to the type asked for.
 */
public class Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    Object[] values() {
        return values;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public Object get(int i) {
        return values[i];
    }

    public Object get(String name) {
        return values[rowMeta.getFieldIndex(name)];
    }

    public String getString(int i) {
        Object v = get(i);
        return v == null ? null : v.toString();
    }

    public String getString(String name) {
        return getString(rowMeta.getFieldIndex(name));
    }

    public Long getLong(int i) {
        BigDecimal v = Values.toBigDecimal(get(i));
        return v == null ? null : v.longValue();
    }

    public Long getLong(String name) {
        return getLong(rowMeta.getFieldIndex(name));
    }

    public Integer getInteger(int i) {
        BigDecimal v = Values.toBigDecimal(get(i));
        return v == null ? null : v.intValue();
    }

    public Integer getInteger(String name) {
        return getInteger(rowMeta.getFieldIndex(name));
    }

    public BigDecimal getBigDecimal(int i) {
        return Values.toBigDecimal(get(i));
    }

    public BigDecimal getBigDecimal(String name) {
        return getBigDecimal(rowMeta.getFieldIndex(name));
    }

    public Date getDate(int i) {
        return Values.toDate(get(i));
    }

    public Date getDate(String name) {
        return getDate(rowMeta.getFieldIndex(name));
    }

    public Boolean getBoolean(int i) {
        return Values.toBoolean(get(i));
    }

    public Boolean getBoolean(String name) {
        return getBoolean(rowMeta.getFieldIndex(name));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
