package kd.bos.logging;

/**
 * Stand-in for the platform's logger interface.
 */
public interface Log {
    void info(String msg);

    void info(String msg, Throwable t);

    /** Logs the message with each "{}" replaced by the next argument. */
    default void info(String format, Object... args) {
        StringBuilder msg = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            msg.append(format, from, at).append(arg);
            from = at + 2;
        }
        info(msg.append(format.substring(from)).toString());
    }

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    void debug(String msg);

    boolean isDebugEnabled();
}
