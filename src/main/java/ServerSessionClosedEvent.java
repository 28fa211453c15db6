/**
 * Session event for a server session that has closed; toString shows the session through the
 * inherited config field.
 */
public class ServerSessionClosedEvent extends SessionEvent {
	private static final String eventName = "ServerSessionClosedEvent";

	public ServerSessionClosedEvent(ServerMercurySession config) {
		super(config);
	}

	@Override
	public String toString() {
		return "ServerSessionClosedEvent{" + "config=" + config + '}';
	}
}
