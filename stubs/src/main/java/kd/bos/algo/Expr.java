package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Stand-in helper of the platform's data sets: the expression language of filter, select and
 * addField. Columns by name (dotted names allowed), 'text' or "text", numbers, true/false/null,
 * + - * /, = == != <> < <= > >=, [not] like, [not] in (..), is [not] null, [not] between .. and ..,
 * and/or/not (also && || !) with parentheses, and to_char(value, format). Logic is SQL's: a
 * comparison with null is unknown, and filter keeps only rows whose condition is true.
 */
abstract class Expr {

    abstract Object eval(Row row);

    /** The column type when the expression is a plain column, otherwise null. */
    DataType columnType(RowMeta meta) {
        return null;
    }

    static Expr parse(String text) {
        Parser p = new Parser(text);
        Expr e = p.expr();
        if (p.peek() != null) {
            throw new IllegalArgumentException("Unexpected '" + p.peek() + "' in expression: " + text);
        }
        return e;
    }

    /** A selector "expression [as] [alias]": the expression and the column name it gives. */
    static Object[] parseSelector(String text) {
        Parser p = new Parser(text);
        Expr e = p.expr();
        p.accept("as");
        String name = p.peek();
        if (name != null) {
            p.pos++;
        } else {
            name = e instanceof Col ? ((Col) e).name : text.trim();
        }
        if (p.peek() != null) {
            throw new IllegalArgumentException("Unexpected '" + p.peek() + "' in selector: " + text);
        }
        return new Object[]{e, name};
    }

    /** Column reference. */
    static final class Col extends Expr {
        final String name;

        Col(String name) {
            this.name = name;
        }

        @Override
        Object eval(Row row) {
            return row.get(name);
        }

        @Override
        DataType columnType(RowMeta meta) {
            return meta.getField(name).getDataType();
        }
    }

    /** Constant. */
    static final class Const extends Expr {
        final Object value;

        Const(Object value) {
            this.value = value;
        }

        @Override
        Object eval(Row row) {
            return value;
        }
    }

    /** Operator or function over sub-expressions. */
    static final class Op extends Expr {
        final String op;
        final Expr[] args;

        Op(String op, Expr... args) {
            this.op = op;
            this.args = args;
        }

        @Override
        Object eval(Row row) {
            switch (op) {
                case "and": {
                    Boolean a = truth(args[0].eval(row));
                    if (Boolean.FALSE.equals(a)) {
                        return false;
                    }
                    Boolean b = truth(args[1].eval(row));
                    return Boolean.FALSE.equals(b) ? Boolean.FALSE : (a == null || b == null ? null : Boolean.TRUE);
                }
                case "or": {
                    Boolean a = truth(args[0].eval(row));
                    if (Boolean.TRUE.equals(a)) {
                        return true;
                    }
                    Boolean b = truth(args[1].eval(row));
                    return Boolean.TRUE.equals(b) ? Boolean.TRUE : (a == null || b == null ? null : Boolean.FALSE);
                }
                case "not": {
                    Boolean a = truth(args[0].eval(row));
                    return a == null ? null : !a;
                }
                case "isnull":
                    return args[0].eval(row) == null;
                case "in": {
                    Object v = args[0].eval(row);
                    if (args.length == 1) {
                        return false;
                    }
                    if (v == null) {
                        return null;
                    }
                    boolean unknown = false;
                    for (int i = 1; i < args.length; i++) {
                        Object x = args[i].eval(row);
                        if (x == null) {
                            unknown = true;
                        } else if (Values.compare(v, x) == 0) {
                            return true;
                        }
                    }
                    return unknown ? null : Boolean.FALSE;
                }
                case "between": {
                    Object v = args[0].eval(row);
                    Object lo = args[1].eval(row);
                    Object hi = args[2].eval(row);
                    if (v == null || lo == null || hi == null) {
                        return null;
                    }
                    return Values.compare(v, lo) >= 0 && Values.compare(v, hi) <= 0;
                }
                case "like": {
                    Object v = args[0].eval(row);
                    Object p = args[1].eval(row);
                    if (v == null || p == null) {
                        return null;
                    }
                    return likePattern(p.toString()).matcher(v.toString()).matches();
                }
                case "to_char":
                    return toChar(args[0].eval(row), args.length > 1 ? args[1].eval(row) : null);
                case "neg": {
                    BigDecimal v = Values.toBigDecimal(args[0].eval(row));
                    return v == null ? null : number(v.negate(), args[0].eval(row), args[0].eval(row));
                }
                default:
                    return binary(args[0].eval(row), args[1].eval(row));
            }
        }

        private Object binary(Object a, Object b) {
            if (a == null || b == null) {
                return null;
            }
            switch (op) {
                case "=":
                    return Values.compare(a, b) == 0;
                case "!=":
                    return Values.compare(a, b) != 0;
                case "<":
                    return Values.compare(a, b) < 0;
                case "<=":
                    return Values.compare(a, b) <= 0;
                case ">":
                    return Values.compare(a, b) > 0;
                case ">=":
                    return Values.compare(a, b) >= 0;
                case "+":
                    if (a instanceof String || b instanceof String || a instanceof Date || b instanceof Date) {
                        return text(a) + text(b);
                    }
                    return number(Values.toBigDecimal(a).add(Values.toBigDecimal(b)), a, b);
                case "-":
                    return number(Values.toBigDecimal(a).subtract(Values.toBigDecimal(b)), a, b);
                case "*":
                    return number(Values.toBigDecimal(a).multiply(Values.toBigDecimal(b)), a, b);
                case "/":
                    return Values.toBigDecimal(a).divide(Values.toBigDecimal(b), MathContext.DECIMAL128);
                default:
                    throw new IllegalArgumentException("Unknown operator " + op);
            }
        }

        @Override
        DataType columnType(RowMeta meta) {
            return "to_char".equals(op) ? DataType.StringType : null;
        }
    }

    static Boolean truth(Object v) {
        return v == null ? null : Values.toBoolean(v);
    }

    /** Whole-number operands keep a Long result; otherwise BigDecimal. */
    private static Object number(BigDecimal r, Object a, Object b) {
        boolean whole = (a instanceof Long || a instanceof Integer) && (b instanceof Long || b instanceof Integer);
        return whole ? (Object) r.longValue() : r;
    }

    private static String text(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    private static Object toChar(Object v, Object format) {
        if (v == null) {
            return null;
        }
        if (format != null && (v instanceof Date || v instanceof String)) {
            Date d = Values.toDate(v);
            return new SimpleDateFormat(format.toString()).format(d);
        }
        return text(v);
    }

    static Pattern likePattern(String like) {
        StringBuilder re = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    /** Recursive-descent parser over the expression text. */
    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final List<Boolean> quoted = new ArrayList<>();
        private int pos;

        Parser(String text) {
            int i = 0;
            int n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'' || c == '"') {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    while (true) {
                        if (i >= n) {
                            throw new IllegalArgumentException("Unclosed text in expression: " + text);
                        }
                        char d = text.charAt(i++);
                        if (d == c) {
                            if (i < n && text.charAt(i) == c) {
                                sb.append(c);
                                i++;
                            } else {
                                break;
                            }
                        } else {
                            sb.append(d);
                        }
                    }
                    add(sb.toString(), true);
                } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$') {
                    int s = i;
                    while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || "_.$".indexOf(text.charAt(i)) >= 0
                            || Character.isDigit(c) && "+-".indexOf(text.charAt(i)) >= 0
                            && "eE".indexOf(text.charAt(i - 1)) >= 0)) {
                        i++;
                    }
                    add(text.substring(s, i), false);
                } else {
                    String two = i + 1 < n ? text.substring(i, i + 2) : "";
                    if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=")
                            || two.equals("==") || two.equals("&&") || two.equals("||")) {
                        add(two, false);
                        i += 2;
                    } else {
                        add(String.valueOf(c), false);
                        i++;
                    }
                }
            }
        }

        private void add(String token, boolean isQuoted) {
            tokens.add(token);
            quoted.add(isQuoted);
        }

        String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean isWord(String word) {
            return pos < tokens.size() && !quoted.get(pos) && tokens.get(pos).equalsIgnoreCase(word);
        }

        private boolean isWordAt(int at, String word) {
            return at < tokens.size() && !quoted.get(at) && tokens.get(at).equalsIgnoreCase(word);
        }

        private boolean accept(String word) {
            if (isWord(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String word) {
            if (!accept(word)) {
                throw new IllegalArgumentException("Expected '" + word + "' at '" + peek() + "'");
            }
        }

        Expr expr() {
            Expr e = and();
            while (accept("or") || accept("||")) {
                e = new Op("or", e, and());
            }
            return e;
        }

        private Expr and() {
            Expr e = not();
            while (accept("and") || accept("&&")) {
                e = new Op("and", e, not());
            }
            return e;
        }

        private Expr not() {
            if (accept("not") || accept("!")) {
                return new Op("not", not());
            }
            return predicate();
        }

        private Expr predicate() {
            Expr e = additive();
            String t = peek();
            if (t == null || quoted.get(pos)) {
                return e;
            }
            switch (t) {
                case "=":
                case "==":
                    pos++;
                    return equality(e, false);
                case "!=":
                case "<>":
                    pos++;
                    return equality(e, true);
                case "<":
                case "<=":
                case ">":
                case ">=":
                    pos++;
                    return new Op(t, e, additive());
                default:
                    break;
            }
            if (accept("is")) {
                boolean negate = accept("not");
                expect("null");
                Expr r = new Op("isnull", e);
                return negate ? new Op("not", r) : r;
            }
            boolean negate = false;
            if (isWord("not") && (isWordAt(pos + 1, "in") || isWordAt(pos + 1, "like") || isWordAt(pos + 1, "between"))) {
                pos++;
                negate = true;
            }
            Expr r;
            if (accept("in")) {
                expect("(");
                List<Expr> list = new ArrayList<>();
                list.add(e);
                if (!accept(")")) {
                    do {
                        list.add(additive());
                    } while (accept(","));
                    expect(")");
                }
                r = new Op("in", list.toArray(new Expr[0]));
            } else if (accept("like")) {
                r = new Op("like", e, additive());
            } else if (accept("between")) {
                Expr lo = additive();
                expect("and");
                r = new Op("between", e, lo, additive());
            } else {
                return e;
            }
            return negate ? new Op("not", r) : r;
        }

        /** Equality; against the literal null it is a null check, as in QFilter's SQL. */
        private Expr equality(Expr e, boolean negate) {
            Expr r = additive();
            if (r instanceof Const && ((Const) r).value == null) {
                Expr isNull = new Op("isnull", e);
                return negate ? new Op("not", isNull) : isNull;
            }
            return new Op(negate ? "!=" : "=", e, r);
        }

        private Expr additive() {
            Expr e = multiplicative();
            while (true) {
                if (accept("+")) {
                    e = new Op("+", e, multiplicative());
                } else if (accept("-")) {
                    e = new Op("-", e, multiplicative());
                } else {
                    return e;
                }
            }
        }

        private Expr multiplicative() {
            Expr e = unary();
            while (true) {
                if (accept("*")) {
                    e = new Op("*", e, unary());
                } else if (accept("/")) {
                    e = new Op("/", e, unary());
                } else {
                    return e;
                }
            }
        }

        private Expr unary() {
            if (accept("-")) {
                return new Op("neg", unary());
            }
            return primary();
        }

        private Expr primary() {
            String t = peek();
            if (t == null) {
                throw new IllegalArgumentException("Unexpected end of expression");
            }
            boolean isQuoted = quoted.get(pos);
            pos++;
            if (isQuoted) {
                return new Const(t);
            }
            if (t.equals("(")) {
                Expr e = expr();
                expect(")");
                return e;
            }
            char c = t.charAt(0);
            if (Character.isDigit(c) || (c == '.' && t.length() > 1)) {
                return new Const(t.contains(".") || t.contains("e") || t.contains("E")
                        ? (Object) new BigDecimal(t) : (Object) Long.valueOf(t));
            }
            String lower = t.toLowerCase(Locale.ROOT);
            if (lower.equals("null")) {
                return new Const(null);
            } else if (lower.equals("true") || lower.equals("false")) {
                return new Const(Boolean.valueOf(lower));
            }
            if (Character.isLetter(c) || c == '_' || c == '$') {
                if (accept("(")) {
                    List<Expr> list = new ArrayList<>();
                    if (!accept(")")) {
                        do {
                            list.add(expr());
                        } while (accept(","));
                        expect(")");
                    }
                    if (!lower.equals("to_char")) {
                        throw new IllegalArgumentException("Unknown function " + t);
                    }
                    return new Op(lower, list.toArray(new Expr[0]));
                }
                return new Col(t);
            }
            throw new IllegalArgumentException("Unexpected '" + t + "' in expression");
        }
    }
}
