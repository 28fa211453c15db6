import java.io.ByteArrayOutputStream;

/** The tests' own handler: gathers the chunks of one message of the given type. */
public class TextHandler implements MessageHandler {

	private final String type;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	public TextHandler(String type) {
		this.type = type;
	}

	@Override
	public Class<? extends MercuryMessage> getMessageClass() {
		return TextMessage.class;
	}

	@Override
	public int consume(byte[] buffer, int len) {
		// A zero or negative len writes nothing and returns 0.
		if (len <= 0)
			return 0;
		received.write(buffer, 0, len);
		return len;
	}

	@Override
	public MercuryMessage getMessage() {
		// Every byte consumed so far, undecoded, so invalid UTF-8 survives.
		return new TextMessage(type, received.toByteArray());
	}
}
