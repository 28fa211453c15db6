/**
 * Session event carrying the exception that hit a server session; getException returns it, but
 * toString leaves it out.
 */
public class ServerSessionExceptionEvent extends SessionEvent {
	private static final String eventName = "ServerSessionExceptionEvent";

	private final Exception exception;

	public ServerSessionExceptionEvent(ServerMercurySession config, Exception exception) {
		super(config);
		this.exception = exception;
	}

	@Override
	public String toString() {
		return "ServerSessionExceptionEvent{" + "config=" + config + '}';
	}

	public Exception getException() {
		return exception;
	}
}
