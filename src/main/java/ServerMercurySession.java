/*
 * Server-side loop that answers requests on one connection. For each request it reads the type,
 * builds a handler from the factory and feeds it chunks until a zero-length chunk, then writes the
 * handler's message back as type, chunks and a final chunk. It returns when no further type can be
 * read.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ServerMercurySession extends MercurySession implements SessionMarker {

	private final static String loggerName = "MercuryServerSession";

	public ServerMercurySession(InputStream in, OutputStream out, HandlerFactory handler) {
		super(in, out, handler);
	}

	@Override
	public void execute() throws IOException {
		while (true) {
			String messageType = readText();
			if(messageType == null){
				// A null type means the peer ended the stream between requests, which counts as a
				// normal end.
				return;
			}
			MessageHandler handler = this.sessionHandler.createHandler(messageType);
			int read;
			do {
				read = receiveChunk();
				// End of stream in the middle of a request is an error, unlike end of stream
				// before a type.
				if (read == -1)
					throw new EOFException("Client closed the connection during the request");
				handler.consume(this.buffer, read);
			} while (read > 0);

			MercuryMessage message = handler.getMessage();

			sendText(message.getType());
			do {
				read = message.read(buffer, 0);
				if (read > 0) {
					sendChunk(buffer, read);
				}
			} while (read > 0);
			sendFinalChunk();
		}
	}

	@Override
	public String toString() {
		return "MercuryServerSession{" + "sessionId=" + sessionId + '}';
	}

}
