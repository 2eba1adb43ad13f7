package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Stand-in for the platform's data set: rows held in memory, read once through
 * hasNext/next (or for-each); every operation gives a new data set over the rows not yet read.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int pos;

    DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** The rows not yet read, read again from the start. */
    public DataSet copy() {
        return new DataSet(rowMeta, remaining());
    }

    /** Rows sorted by the fields, each "field [asc|desc]"; rows that tie keep their order. */
    public DataSet orderBy(String[] fields) {
        List<Object[]> sorted = remaining();
        Comparator<Object[]> order = (a, b) -> 0;
        for (String f : fields) {
            String[] parts = f.trim().split("\\s+");
            int i = rowMeta.getFieldIndex(parts[0]);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> c = (a, b) -> Values.compare(a[i], b[i]);
            order = order.thenComparing(desc ? c.reversed() : c);
        }
        sorted.sort(order);
        return new DataSet(rowMeta, sorted);
    }

    /** The rows for which the condition (the expression language of {@link Expr}) is true. */
    public DataSet filter(String expr) {
        Expr e = Expr.parse(expr);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] r : remaining()) {
            if (Boolean.TRUE.equals(Expr.truth(e.eval(new Row(rowMeta, r))))) {
                kept.add(r);
            }
        }
        return new DataSet(rowMeta, kept);
    }

    /** The columns given by the selectors, each "expression [alias]". */
    public DataSet select(String[] selectors) {
        return compute(selectors, false);
    }

    /** All columns and one more, the expression's value named alias. */
    public DataSet addField(String expr, String alias) {
        return compute(new String[]{expr + " " + alias}, true);
    }

    /** These rows, then the other's (matched by position to these columns). */
    public DataSet union(DataSet other) {
        List<Object[]> all = remaining();
        Field[] fields = rowMeta.getFields();
        for (Object[] r : other.remaining()) {
            Object[] o = new Object[fields.length];
            for (int i = 0; i < fields.length && i < r.length; i++) {
                o[i] = fields[i].getDataType().convert(r[i]);
            }
            all.add(o);
        }
        return new DataSet(rowMeta, all);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, false);
    }

    public JoinDataSet fullJoin(DataSet right) {
        return new JoinDataSet(this, right, true);
    }

    private DataSet compute(String[] selectors, boolean keep) {
        List<Object[]> source = remaining();
        int base = keep ? rowMeta.getFieldCount() : 0;
        Field[] fields = new Field[base + selectors.length];
        System.arraycopy(rowMeta.getFields(), 0, fields, 0, base);
        List<Object[]> out = new ArrayList<>(source.size());
        for (Object[] r : source) {
            Object[] o = new Object[fields.length];
            System.arraycopy(r, 0, o, 0, base);
            out.add(o);
        }
        for (int k = 0; k < selectors.length; k++) {
            Object[] sel = Expr.parseSelector(selectors[k]);
            Expr e = (Expr) sel[0];
            DataType type = e.columnType(rowMeta);
            for (int j = 0; j < source.size(); j++) {
                Object v = e.eval(new Row(rowMeta, source.get(j)));
                out.get(j)[base + k] = v;
                if (type == null && v != null) {
                    type = DataType.of(v);
                }
            }
            fields[base + k] = new Field((String) sel[1], type == null ? DataType.AnyType : type);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    List<Object[]> remaining() {
        return new ArrayList<>(rows.subList(pos, rows.size()));
    }
}
