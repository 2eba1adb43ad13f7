package kd.bos.db.tx;

/**
 * Stand-in for the platform's transactions: plain handles (statements auto-commit).
 */
public class TX {

    private TX() {
    }

    /**
     * Gives the same plain handle as requiresNew, whereas on the platform required joins a running
     * transaction.
     */
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
