import java.io.IOException;

import javax.jms.BytesMessage;

import wc.utils.event.WCEventThread;

public class ActiveMQRequestSession extends MercurySession {
    
    private final static String logSource3 = "ActiveMQSession";

    private final String sessionId2;

    public ActiveMQRequestSession(String sessionId, BytesMessage message, HandlerFactory sessionHandler) {
        super(new BytesMessageInputStream(message), new BytesMessageOutputStream(message), sessionHandler);
        this.sessionId2 = sessionId;
    }

    @Override
    public void execute() throws IOException {
        MessageHandler handler = sessionHandler.createHandler(readText());
        int bytesRead;
        do {
            bytesRead = receiveChunk();
            handler.consume(buffer, bytesRead);
        } while (bytesRead > 0);

        MercuryMessage msg = handler.getMessage();
        
        if (TraceLog.getInstance().isInfoEnabled())
            TraceLog.getInstance().info(logSource3, "execute", String.format("%s: Response: %s", sessionId2, msg));

        WCEventThread.getInstance().queueEvent(new MessageReceivedEvent(sessionId2, this, msg));
    }

}
