package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's grouping of a data set: one row per distinct value of the group
 * fields (in the order first seen), then the aggregates in the order asked. A sum keeps its
 * field's name, ignores nulls and is null when a group has no value (as in SQL).
 */
public class GroupbyDataSet {

    private final DataSet source;
    private final String[] groupFields;
    private final List<String> sumFields = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        sumFields.add(field);
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] keys = new int[groupFields.length];
        int[] sums = new int[sumFields.size()];
        Field[] fields = new Field[keys.length + sums.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = meta.getFieldIndex(groupFields[i]);
            fields[i] = meta.getField(keys[i]);
        }
        for (int i = 0; i < sums.length; i++) {
            sums[i] = meta.getFieldIndex(sumFields.get(i));
            Field f = meta.getField(sums[i]);
            DataType t = f.getDataType() == DataType.LongType || f.getDataType() == DataType.IntegerType
                    ? DataType.LongType : DataType.BigDecimalType;
            fields[keys.length + i] = new Field(f.getName(), t);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : source.remaining()) {
            Object[] k = new Object[keys.length];
            for (int i = 0; i < keys.length; i++) {
                k[i] = Values.key(r[keys[i]]);
            }
            Object[] g = groups.computeIfAbsent(Arrays.asList(k), x -> {
                Object[] n = new Object[fields.length];
                for (int i = 0; i < keys.length; i++) {
                    n[i] = r[keys[i]];
                }
                return n;
            });
            for (int i = 0; i < sums.length; i++) {
                BigDecimal v = Values.toBigDecimal(r[sums[i]]);
                if (v != null) {
                    BigDecimal acc = Values.toBigDecimal(g[keys.length + i]);
                    g[keys.length + i] = acc == null ? v : acc.add(v);
                }
            }
        }
        List<Object[]> rows = new ArrayList<>(groups.size());
        for (Object[] g : groups.values()) {
            for (int i = keys.length; i < fields.length; i++) {
                g[i] = fields[i].getDataType().convert(g[i]);
            }
            rows.add(g);
        }
        return new DataSet(new RowMeta(fields), rows);
    }
}
