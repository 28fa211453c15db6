/**
 * Event for a message received by a subscriber; the message fills the response slot, the request
 * is null, and the subscriber id appears only in toString.
 */
public class MessageReceivedEvent extends MessageTransferedEvent {
	private static final String eventName = "ActiveMQMessageSent";

	private final String subscriberId;

	public MessageReceivedEvent(String subscriberId, SessionMarker session, MercuryMessage message) {
		super(session, null, message);
		this.subscriberId = subscriberId;
	}

	@Override
	public String toString() {
		return "ActiveMQMessageReceived{" + "subscriberId=" + subscriberId + ", response=" + getResponse() + ", session=" + getSession() + '}';
	}
}
