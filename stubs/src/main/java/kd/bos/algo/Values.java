package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

/**
 * Stand-in helper of the platform's data sets: value conversions and comparison.
 */
final class Values {

    private Values() {
    }

    static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return null;
        } else if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        } else if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        } else if (v instanceof Number) {
            return new BigDecimal(v.toString());
        } else if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    static Boolean toBoolean(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        } else if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        } else if (v instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) v);
        } else if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.length() <= 10) {
            return java.sql.Date.valueOf(s);
        }
        return Timestamp.valueOf(s.replace('T', ' '));
    }

    /** Numbers by value, dates by time, otherwise by text; null sorts first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toBigDecimal(a).compareTo(toBigDecimal(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return Long.compare(toDate(a).getTime(), toDate(b).getTime());
            } catch (IllegalArgumentException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a).compareTo(toBoolean(b));
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Equality as compare sees it (1 equals 1.00, a Long id equals an Integer id). */
    static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /** A key that is equal for values that are the same (for hashing join and group keys). */
    static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal d = toBigDecimal(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        } else if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }
}
