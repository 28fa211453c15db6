/*
 * Adapts a JMS BytesMessage to InputStream one byte at a time, so MercurySession can read frames
 * from a message body.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

public class BytesMessageInputStream extends InputStream {
    
    private final static String logSource = "ActiveMQInputStream";

    private final BytesMessage message;

    public BytesMessageInputStream(BytesMessage message) {
        this.message = message;
    }

    @Override
    public int read() throws IOException {
        try {
            // Masking keeps the result in 0..255, e.g. a stored byte -1 comes back as 255.
            return message.readByte() & 0xFF;
        } catch (JMSException e) {
            throw new IOException(e);
        }
    }
}
