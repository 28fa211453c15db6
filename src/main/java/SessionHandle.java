/**
 * Caller's view of a session: queue sends, start, query running state, attach readiness and close
 * hooks, and finish with a close state.
 */
public interface SessionHandle extends SessionMarker {

    public abstract void send(PendingMessage msg);
    public abstract void start();    
    public abstract boolean isRunning();
    public abstract void setReadiness(ReadinessCheck readinessCheck);
    public abstract ReadinessCheck getReadiness();
    public abstract void setListener(CloseNotifier listener);
    public abstract void finish(CloseState closeState);

}
