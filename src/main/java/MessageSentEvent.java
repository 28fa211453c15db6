/**
 * Event for a message sent by a publisher; the message fills the request slot, the response is
 * null, and the publisher id appears only in toString.
 */
public class MessageSentEvent extends MessageTransferedEvent {
	private static final String eventName = "ActiveMQMessageSent";

	private final String publisherId;

	public MessageSentEvent(String publisherId, SessionMarker session, MercuryMessage message) {
		super(session, message, null);
		this.publisherId = publisherId;
	}

	@Override
	public String toString() {
		return "ActiveMQMessageSent{" + "publisherId=" + publisherId + ", request=" + getRequest() + ", session=" + getSession() + '}';
	}
}
