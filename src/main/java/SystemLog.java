/*
 * Sends the library's system messages to the java.util.logging logger named SystemLog through one
 * shared instance; log turns the library's own level into a JUL level and passes the caller's
 * source as the class name.
 */
import java.util.logging.Logger;

/**
 * System log of the library, written through java.util.logging.
 */
public final class SystemLog {

    public enum Level {
        /**
         * ERROR is the only level, and SEVERE passes JUL's default threshold.
         */
        ERROR(java.util.logging.Level.SEVERE);

        private final java.util.logging.Level julLevel;

        Level(java.util.logging.Level julLevel) {
            this.julLevel = julLevel;
        }
    }

    private final static SystemLog instance = new SystemLog();

    private final Logger logger = Logger.getLogger("SystemLog");

    public static SystemLog getInstance() {
        return instance;
    }

    private SystemLog() {
    }

    public void log(String source, Level level, String message) {
        logger.logp(level.julLevel, source, null, message);
    }
}
