package kd.bos.logging;

/**
 * Stand-in for the platform's logger interface.
 */
public interface Log {
    void info(String msg);

    void info(String msg, Throwable t);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    void debug(String msg);

    boolean isDebugEnabled();
}
