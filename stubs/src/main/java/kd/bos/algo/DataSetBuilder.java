package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's data set builder: collects rows, each value converted to its
 * column's type, into an in-memory data set.
 */
public class DataSetBuilder {

    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        Field[] fields = rowMeta.getFields();
        Object[] row = new Object[fields.length];
        for (int i = 0; i < fields.length && i < values.length; i++) {
            row[i] = fields[i].getDataType().convert(values[i]);
        }
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }
}
