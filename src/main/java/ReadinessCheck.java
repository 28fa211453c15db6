/**
 * Yes-or-no probe a session handle stores through setReadiness.
 */
public interface ReadinessCheck {
    public boolean isReady();
}
