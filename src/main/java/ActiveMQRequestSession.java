/*
 * Decodes a received BytesMessage with MercurySession's chunked framing. The first chunk is the
 * message type and picks a handler from the factory; later chunks feed that handler up to the
 * zero-length final chunk. The built message is posted as a MessageReceivedEvent.
 */
import java.io.IOException;

import javax.jms.BytesMessage;

import wc.utils.event.WCEventThread;

public class ActiveMQRequestSession extends MercurySession {
    
    private final static String logSource = "ActiveMQSession";

    private final String subscriberId;

    public ActiveMQRequestSession(String subscriberId, BytesMessage message, HandlerFactory sessionHandler) {
        super(new BytesMessageInputStream(message), new BytesMessageOutputStream(message), sessionHandler);
        this.subscriberId = subscriberId;
    }

    @Override
    public void execute() throws IOException {
        MessageHandler handler = sessionHandler.createHandler(readText());
        int bytesRead;
        do {
            bytesRead = receiveChunk();
            // The last call passes 0 for the final chunk, or -1 at end of stream, so the handler
            // sees where input ends.
            handler.consume(buffer, bytesRead);
        } while (bytesRead > 0);

        MercuryMessage msg = handler.getMessage();
        
        if (TraceLog.getInstance().isInfoEnabled())
            TraceLog.getInstance().info(logSource, "execute", String.format("%s: Response: %s", subscriberId, msg));

        WCEventThread.getInstance().queueEvent(new MessageReceivedEvent(subscriberId, this, msg));
    }

}
