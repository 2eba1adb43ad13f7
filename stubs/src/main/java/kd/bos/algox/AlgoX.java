package kd.bos.algox;

/**
 * Stand-in for the platform's distributed data set engine entry: a session runs in this
 * process over in-memory data sets.
 */
public class AlgoX {

    private AlgoX() {
    }

    /** A new session; the name only labels the job on the platform. */
    public static JobSession createSession(String name) {
        return new JobSession();
    }
}
