package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's join of two data sets: rows paired where every on(left, right)
 * pair of fields is equal (null never equals). A left join keeps unpaired left rows, a full join
 * also the unpaired right rows after them, with nulls on the missing side. The columns are the
 * selected left fields, then the selected right fields (each "field [alias]"); all by default.
 */
public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final boolean full;
    private final List<String[]> onFields = new ArrayList<>();
    private String[] leftSelect;
    private String[] rightSelect;

    JoinDataSet(DataSet left, DataSet right, boolean full) {
        this.left = left;
        this.right = right;
        this.full = full;
    }

    public JoinDataSet on(String leftField, String rightField) {
        onFields.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftSelect = leftFields;
        this.rightSelect = rightFields;
        return this;
    }

    public DataSet finish() {
        DataSet l = leftSelect == null ? left.copy() : left.select(leftSelect);
        DataSet r = rightSelect == null ? right.copy() : right.select(rightSelect);
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<Object[]> lSource = left.remaining();
        List<Object[]> rSource = right.remaining();
        List<Object[]> lRows = l.remaining();
        List<Object[]> rRows = r.remaining();
        int[] lk = new int[onFields.size()];
        int[] rk = new int[onFields.size()];
        for (int i = 0; i < lk.length; i++) {
            lk[i] = lm.getFieldIndex(onFields.get(i)[0]);
            rk[i] = rm.getFieldIndex(onFields.get(i)[1]);
        }
        Map<List<Object>, List<Integer>> index = new HashMap<>();
        for (int j = 0; j < rSource.size(); j++) {
            List<Object> k = key(rSource.get(j), rk);
            if (k != null) {
                index.computeIfAbsent(k, x -> new ArrayList<>()).add(j);
            }
        }
        int lw = l.getRowMeta().getFieldCount();
        int rw = r.getRowMeta().getFieldCount();
        List<Object[]> out = new ArrayList<>();
        boolean[] rightPaired = new boolean[rSource.size()];
        for (int i = 0; i < lSource.size(); i++) {
            List<Object> k = key(lSource.get(i), lk);
            List<Integer> matches = k == null ? null : index.get(k);
            if (matches == null) {
                out.add(row(lRows.get(i), null, lw, rw));
                continue;
            }
            for (int j : matches) {
                rightPaired[j] = true;
                out.add(row(lRows.get(i), rRows.get(j), lw, rw));
            }
        }
        if (full) {
            for (int j = 0; j < rSource.size(); j++) {
                if (!rightPaired[j]) {
                    out.add(row(null, rRows.get(j), lw, rw));
                }
            }
        }
        Field[] fields = new Field[lw + rw];
        System.arraycopy(l.getRowMeta().getFields(), 0, fields, 0, lw);
        System.arraycopy(r.getRowMeta().getFields(), 0, fields, lw, rw);
        return new DataSet(new RowMeta(fields), out);
    }

    private static List<Object> key(Object[] row, int[] idx) {
        Object[] k = new Object[idx.length];
        for (int i = 0; i < idx.length; i++) {
            if (row[idx[i]] == null) {
                return null;
            }
            k[i] = Values.key(row[idx[i]]);
        }
        return Arrays.asList(k);
    }

    private static Object[] row(Object[] l, Object[] r, int lw, int rw) {
        Object[] o = new Object[lw + rw];
        if (l != null) {
            System.arraycopy(l, 0, o, 0, lw);
        }
        if (r != null) {
            System.arraycopy(r, 0, o, lw, rw);
        }
        return o;
    }
}
