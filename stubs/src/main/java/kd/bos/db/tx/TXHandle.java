package kd.bos.db.tx;

/**
 * Stand-in for the platform's transaction handle. The stand-in's statements auto-commit, so the
 * handle only records a rollback request.
 */
public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    /**
     * Does nothing in this stub; the platform's handle ends its transaction on close, rolling back
     * after markRollback.
     */
    @Override
    public void close() {
    }
}
