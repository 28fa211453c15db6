/*
 * Encodes a PendingMessage into a BytesMessage using MercurySession's chunked framing: the type
 * text as the first chunk, payload data in buffer-sized chunks, then the final zero chunk.
 * Completion is posted as a MessageSentEvent; no handler factory is passed because this session
 * only writes.
 */
import java.io.IOException;

import javax.jms.BytesMessage;

import wc.utils.event.WCEventThread;

public class ActiveMQSenderSession extends MercurySession {
    
    private final static String logSource = "ActiveMQClientSession";

    private final PendingMessage payload;
    private final String publisherId;

    public ActiveMQSenderSession(String publisherId, BytesMessage message, PendingMessage payload) {
        super(new BytesMessageInputStream(message), new BytesMessageOutputStream(message), null);
        this.payload = payload;
        this.publisherId = publisherId;
    }

    @Override
    public void execute() throws IOException {
        sendText(payload.getType());

        int count;
        do {
            // A count of 0 or less ends the loop, so an empty payload sends only the type chunk
            // and the final chunk.
            count = payload.read(buffer, 0);
            if (count > 0) 
                sendChunk(buffer, count);
        } while (count > 0);

        sendFinalChunk();

        if (TraceLog.getInstance().isInfoEnabled())
            TraceLog.getInstance().info(logSource, "execute", String.format("%s: Sent: %s", publisherId, payload));

        WCEventThread.getInstance().queueEvent(new MessageSentEvent(publisherId, this, payload));
    }

}
