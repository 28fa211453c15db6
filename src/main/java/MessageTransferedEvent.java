/**
 * Immutable event pairing a request with its response for one session. Either side may be null,
 * since the sent and received subclasses each pass one null; QueuedMercurySession fills both after
 * each completed exchange.
 */
public class MessageTransferedEvent implements MercuryEvent {

	private static final String eventName = "MessageTransferedEvent";

	private final MercuryMessage request;
	private final MercuryMessage response;
	private final SessionMarker session;

	public MessageTransferedEvent(SessionMarker session, MercuryMessage request, MercuryMessage response) {
		this.session = session;
		this.request = request;
		this.response = response;
	}
 
	public MercuryMessage getRequest() {
		return request;
	}

	public MercuryMessage getResponse() {
		return response;
	}
	
	public SessionMarker getSession() {
		return session;
	}

	@Override
	public String toString() {
		return "MessageTransferedEvent{" + "request=" + request + ", response=" + response + ", session=" + session + '}';
	}
}
