public class SessionEvent implements HasSession<MercurySession2> {
	private static final String eventName = "SessionEvent";

	public final ServerMercurySession config;

	public SessionEvent(ServerMercurySession config) {
		this.config = config;
	}

	@Override
	public MercurySession2 getSession() {
		return config;
	}
}
