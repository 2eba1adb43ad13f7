package kd.bos.algo;

/**
 * Stand-in for the platform's source of a distributed data set job: here it simply reads its
 * rows into an in-memory data set when the job runs.
 */
public interface Input {

    DataSet read();
}
