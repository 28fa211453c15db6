/**
 * Session event for a newly created server session; toString shows the session through the
 * inherited config field.
 */
public class ServerSessionCreatedEvent extends SessionEvent {
	private static final String eventName = "ServerSessionCreatedEvent";

	public ServerSessionCreatedEvent(ServerMercurySession config) {
		super(config);
	}

	@Override
	public String toString() {
		return "ServerSessionCreatedEvent{" + "config=" + config + '}';
	}
}
