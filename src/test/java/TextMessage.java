/*
 * A test message holding a type and bytes. read hands the bytes out in pieces, tracking a
 * position, while getContent and getBytes give the whole payload at any time.
 */
import java.nio.charset.StandardCharsets;

/** The tests' own message: a type and its bytes. */
public class TextMessage extends PendingMessage {

	private final String type;
	private final byte[] bytes;
	private int position;

	public TextMessage(String type, byte[] bytes) {
		this.type = type;
		this.bytes = bytes;
	}

	public TextMessage(String type, String text) {
		this(type, text.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public int read(byte[] buffer, int offset) {
		// Copies what fits after offset and advances position. For example, 5 bytes into a 3-byte
		// buffer come out as 3, then 2, then 0.
		int count = Math.min(bytes.length - position, buffer.length - offset);
		System.arraycopy(bytes, position, buffer, offset, count);
		position += count;
		return count;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getContent() {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public byte[] getBytes() {
		return bytes.clone();
	}

	@Override
	public TextMessage clone() {
		// The clone shares the same byte array but starts reading at position zero.
		return new TextMessage(type, bytes);
	}
}
