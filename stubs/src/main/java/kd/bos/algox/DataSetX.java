package kd.bos.algox;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

/**
 * Stand-in for the platform's distributed data set: the inputs of a job, read into one
 * in-memory data set when its session commits.
 */
public class DataSetX {

    private final Input[] inputs;
    private DataSet result;

    DataSetX(Input[] inputs) {
        this.inputs = inputs;
    }

    /** Reads the inputs; their rows follow one another (the first input's columns). */
    void run() {
        DataSet all = null;
        for (Input input : inputs) {
            DataSet ds = input.read();
            all = all == null ? ds : all.union(ds);
        }
        result = all;
    }

    DataSet result() {
        if (result == null) {
            throw new IllegalStateException("The job session has not been committed");
        }
        return result;
    }
}
