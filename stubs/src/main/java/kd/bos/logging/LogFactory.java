package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the platform's log factory: hands on to java.util.logging.
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            public void info(String msg) { logger.log(Level.INFO, msg); }
            public void info(String msg, Throwable t) { logger.log(Level.INFO, msg, t); }
            public void warn(String msg) { logger.log(Level.WARNING, msg); }
            public void warn(String msg, Throwable t) { logger.log(Level.WARNING, msg, t); }
            public void error(String msg) { logger.log(Level.SEVERE, msg); }
            public void error(String msg, Throwable t) { logger.log(Level.SEVERE, msg, t); }
            public void error(Throwable t) { logger.log(Level.SEVERE, String.valueOf(t), t); }
            public void debug(String msg) { logger.log(Level.FINE, msg); }
            public boolean isDebugEnabled() { return logger.isLoggable(Level.FINE); }
        };
    }
}
