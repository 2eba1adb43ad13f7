package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

/**
 * Stand-in for the platform's data set job: collects the data sets made from inputs;
 * commit runs the job in this process, after which readDataSet gives each result.
 */
public class JobSession {

    private final List<DataSetX> dataSets = new ArrayList<>();

    public DataSetX fromInput(Input... inputs) {
        DataSetX x = new DataSetX(inputs);
        dataSets.add(x);
        return x;
    }

    /** Runs the job; the timeout is not needed in process. */
    public void commit(long timeout, TimeUnit unit) {
        for (DataSetX x : dataSets) {
            x.run();
        }
    }

    /** The rows of a data set of this committed job. */
    public DataSet readDataSet(DataSetX dataSetX) {
        return dataSetX.result();
    }
}
