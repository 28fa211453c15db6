/**
 * Outgoing message carrying an optional response listener, an optional handler that parses the
 * reply in place of the factory-made one, and a close flag. copyWithCallbacks relies on the
 * subclass clone() and then copies the listener and handler references onto the copy; the close
 * flag is not copied there.
 */
public abstract class PendingMessage implements MercuryMessage {

	private ResponseListener listener;
	private MessageHandler handler;
	private boolean closeRequested = false;

	public PendingMessage copyWithCallbacks() {
		PendingMessage msg = this.clone();
		msg.listener = this.listener;
		msg.handler = this.handler;
		return msg;
	}

	@Override
	public abstract PendingMessage clone();

	public ResponseListener getListener() {
		return listener;
	}

	public void setListener(ResponseListener listener) {
		this.listener = listener;
	}

	public MessageHandler getHandler() {
		return handler;
	}

	public void setHandler(MessageHandler handler) {
		this.handler = handler;
	}

	public void setCloseRequested(boolean closeRequested) {
		this.closeRequested = closeRequested;
	}

	@Override
	public final boolean isCloseRequested() {
		return closeRequested;
	}

}
