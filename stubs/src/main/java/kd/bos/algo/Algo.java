package kd.bos.algo;

/**
 * Stand-in for the platform's data set engine entry: here data sets live in memory, so the key
 * only names the caller.
 */
public class Algo {

    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    @Override
    public String toString() {
        return "Algo[" + key + "]";
    }
}
