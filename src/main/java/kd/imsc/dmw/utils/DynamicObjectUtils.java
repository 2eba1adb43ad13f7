/*
 * Reads values from data entities without throwing when an object, property or value is missing.
 * Every getter first resolves the key through the private get, which reads a plain key or a dotted
 * key. It then turns the result into text, or into a long through toLong. toLong gives 0 for
 * anything that is not a whole number.
 */
package kd.imsc.dmw.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Null-safe reads of data entities: a missing object, property or value gives "" or 0.
 */
public class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    /**
     * The text of a property. key is a property or a query row's selector ("org.name"); on a
     * loaded data entity a dotted key follows its references.
     */
    public static String getString(DynamicObject obj, String key) {
        Object value = get(obj, key);
        // A reference gives its primary key, not its name: "org" on a voucher gives the org's id
        // as text. A multilingual text gives its value for the current locale.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        } else if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? "" : value.toString();
    }

    /** The primary key as a long, 0 for null. */
    public static long getPkValue(DynamicObject obj) {
        return obj == null ? 0L : toLong(obj.getPkValue());
    }

    /** The key of reference key, or the value of long field key; 0 when missing. */
    public static long getPkValue(DynamicObject obj, String key) {
        Object value = get(obj, key);
        return toLong(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
    }

    /** Like getPkValue, boxed (it equals a Long key in a list). */
    public static Long getPkId(DynamicObject obj, String key) {
        return getPkValue(obj, key);
    }

    /** The key of a reference with a text key, "" when missing. */
    public static String getStrPkValue(DynamicObject obj, String key) {
        Object value = get(obj, key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? "" : String.valueOf(value);
    }

    /** The values of a multi-select combo: ",A,B," gives {A, B}. */
    public static Set<String> getMulcomboSet(String mulcombo) {
        Set<String> values = new LinkedHashSet<>();
        if (mulcombo != null) {
            // split keeps the leading empty piece and blanks are skipped, so ",A,B," and " A , ,B"
            // both give {A, B}. The set keeps the order of first appearance and merges duplicates.
            for (String v : mulcombo.split(",")) {
                if (!v.trim().isEmpty()) {
                    values.add(v.trim());
                }
            }
        }
        return values;
    }

    private static Object get(DynamicObject obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        // A property the entity has directly wins, so a query row whose column is literally
        // "org.name" is read as it is, before any dot is followed.
        if (obj.containsProperty(key)) {
            return obj.get(key);
        }
        int dot = key.indexOf('.');
        // Otherwise the key is cut at its first dot and the rest is read from the referenced
        // entity, recursively: "org.parent.name" reads "parent.name" from org. A null reference,
        // or a key starting with a dot, ends in null.
        if (dot > 0 && obj.get(key.substring(0, dot)) instanceof DynamicObject) {
            return get((DynamicObject) obj.get(key.substring(0, dot)), key.substring(dot + 1));
        }
        return null;
    }

    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Only an optional minus and digits pass, after trimming: " -7 " gives -7, while "1.5", ""
        // and "12a" give 0.
        if (value == null || !value.toString().trim().matches("-?\\d+")) {
            return 0L;
        }
        return Long.parseLong(value.toString().trim());
    }
}
