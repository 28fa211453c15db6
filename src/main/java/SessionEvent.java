/**
 * Base event that holds a server session in the public config field and returns it as its
 * SessionMarker.
 */
public class SessionEvent implements HasSession<SessionMarker> {
	private static final String eventName = "SessionEvent";

	public final ServerMercurySession config;

	public SessionEvent(ServerMercurySession config) {
		this.config = config;
	}

	@Override
	public SessionMarker getSession() {
		return config;
	}
}
