/*
 * Adapts a JMS BytesMessage to OutputStream so MercurySession can write frames into a message body
 * byte by byte.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

public class BytesMessageOutputStream extends OutputStream {
    
    private final static String logSource = "ActiveMQOutputStream";

    private final BytesMessage message;

    public BytesMessageOutputStream(BytesMessage message) {
        this.message = message;
    }

    @Override
    public void write(int b) throws IOException {
        try {
            // Only the low eight bits of b are kept, as OutputStream.write requires.
            message.writeByte((byte) b);
        } catch (JMSException e) {
            throw new IOException(e);
        }
    }

}
