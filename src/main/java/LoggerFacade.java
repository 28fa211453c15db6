/**
 * Hands out the library's trace log.
 */
public final class LoggerFacade {

    /**
     * Always the one TraceLog instance, created when that class loads.
     */
    public static TraceLog getLogger() {
        return TraceLog.getInstance();
    }

    private LoggerFacade() {
    }
}
