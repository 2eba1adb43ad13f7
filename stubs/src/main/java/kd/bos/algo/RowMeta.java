package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the platform's data set columns; names are matched ignoring case.
 */
public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    /** The column's position; throws when there is no such column. */
    public int getFieldIndex(String name) {
        int i = getFieldIndex(name, false);
        if (i < 0) {
            throw new IllegalArgumentException("No field " + name + " in " + java.util.Arrays.toString(getFieldNames()));
        }
        return i;
    }

    /** The column's position, or -1 when absent and not required. */
    public int getFieldIndex(String name, boolean required) {
        Integer i = index.get(name.trim().toLowerCase(Locale.ROOT));
        if (i == null && required) {
            return getFieldIndex(name);
        }
        return i == null ? -1 : i;
    }
}
