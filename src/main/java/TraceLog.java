import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trace log of the library, written through java.util.logging: error is SEVERE, info is INFO and
 * debug is FINE, so debug is off by default.
 */
public final class TraceLog {

    private final static TraceLog instance = new TraceLog();

    private final Logger logger = Logger.getLogger("TraceLog");

    public static TraceLog getInstance() {
        return instance;
    }

    private TraceLog() {
    }

    public boolean isErrorEnabled() {
        return logger.isLoggable(Level.SEVERE);
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    public boolean isDebugEnabled() {
        // FINE lies under the default INFO threshold, so this is false until the level of the
        // TraceLog logger is lowered.
        return logger.isLoggable(Level.FINE);
    }

    public void error(String source, String method, String message) {
        logger.logp(Level.SEVERE, source, method, message);
    }

    public void info(String source, String method, String message) {
        logger.logp(Level.INFO, source, method, message);
    }

    public void debug(String source, String method, String message) {
        logger.logp(Level.FINE, source, method, message);
    }

    public void logException(String source, String method, Throwable e) {
        // The text is the exception's toString; the throwable itself is attached so handlers can
        // print its stack trace.
        logger.logp(Level.SEVERE, source, method, e.toString(), e);
    }
}
