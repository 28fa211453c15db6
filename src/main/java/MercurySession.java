/*
 * Implements the chunked framing shared by socket and JMS sessions. Each chunk is its length in
 * decimal ASCII, a newline, then that many bytes, and a lone 0 with a newline ends a message; e.g.
 * sending "hello" writes "5", newline, "hello". Senders call sendText or sendChunk repeatedly and
 * then sendFinalChunk. Receivers call readText or receiveChunk, which fill the one shared buffer,
 * so each chunk must be used before the next read overwrites it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicLong;

public abstract class MercurySession implements SessionTask {

    private final static String logSource = "MercurySession";

    private final static char newline = '\n';
    /**
     * Size of buffer and the largest chunk length a receiver accepts; a bigger announced length
     * fails the read.
     */
    private final static int maxChunkSize = 1024;
    /**
     * The ASCII digit zero and a newline, which a receiver reads as length 0.
     */
    private final static byte[] finalChunk = new byte[]{0x30, newline};
    /**
     * Shared by all sessions in the process, so each session gets a distinct, increasing id used
     * in log lines.
     */
    private final static AtomicLong sessionCounter = new AtomicLong();

    /**
     * Reused for every received chunk; its contents are valid only until the next receiveChunk.
     */
    public final byte[] buffer;
    public final HandlerFactory sessionHandler;

    private final InputStream input;
    private final OutputStream output;
    public final long sessionId;

    public MercurySession(InputStream input, OutputStream output, HandlerFactory sessionHandler) {
        sessionId = sessionCounter.incrementAndGet();
        this.input = input;
        this.output = output;
        this.sessionHandler = sessionHandler;
        buffer = new byte[maxChunkSize];
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * The whole text goes out as one chunk, so its UTF-8 form must fit the 1024-byte limit
     * receivers enforce.
     */
    public void sendText(String text) throws IOException {
        byte[] buffer = text.getBytes("UTF-8");
        sendChunk(buffer, buffer.length);
    }

    /**
     * A zero length writes nothing, because a "0" header would be read as the end of the message.
     */
    public void sendChunk(byte[] buffer, int length) throws IOException {
        if (length == 0)
            return;

        // Example: length 300 writes "300" and then a newline, 4 header bytes before the data.
        byte[] chunkStr = Integer.toString(length).getBytes("UTF-8");
        this.output.write(chunkStr, 0, chunkStr.length);
        this.output.write(newline);                    // Send delimiting newline

        if (TraceLog.getInstance().isDebugEnabled()) {
            TraceLog.getInstance().debug(logSource, sessionId + "::sendChunk", "Sent chunk size bytes: " + (chunkStr.length + 1) + "(" + length + ")");
        }

        this.output.write(buffer, 0, length);
        // Flushed per chunk so a socket peer can start reading without waiting for more output.
        this.output.flush();

        if (TraceLog.getInstance().isDebugEnabled())
            TraceLog.getInstance().debug(logSource, sessionId + "::sendChunk", "Sent chunk bytes: " + length);
    }

    public void sendFinalChunk() throws IOException {
        this.output.write(finalChunk, 0, finalChunk.length);
        this.output.flush();

        if (TraceLog.getInstance().isDebugEnabled())
            TraceLog.getInstance().debug(logSource, sessionId + "::sendFinalChunk", "Sent final chunk: " + finalChunk.length);
    }

    public String readText() throws IOException {
        int bytesRead = receiveChunk();
        // End of stream gives null, while a final chunk of length 0 gives an empty string.
        if (bytesRead == -1)
            return null;

        return new String(buffer, 0, bytesRead, "UTF-8");
    }
    
    /**
     * Reads the next chunk into the shared buffer.
     * @return the chunk length, 0 for the final chunk, or -1 at the end of the stream
     */
    public int receiveChunk() throws IOException {
        int chunkLen = readChunkSize();
        if (chunkLen > 0)
            readChunkBytes(chunkLen);

        return chunkLen;
    }

    /**
     * Collects header bytes up to the newline and parses them as a decimal int. It returns -1 if
     * the stream ends before the newline, even mid-header, and a non-numeric header throws
     * NumberFormatException from parseInt.
     */
    private int readChunkSize() throws IOException {
        StringBuilder chunkStr = new StringBuilder();
        int b;
        do {
            b = input.read();
            if (b == -1)
                return b;

            if (b == '\n')
                break;

            chunkStr.append((char) b);
        } while (b != -1);

        if (TraceLog.getInstance().isDebugEnabled())
            TraceLog.getInstance().debug(logSource, sessionId + "::readChunkSize", "Received chunk size bytes: " + (chunkStr.length() + 1) + "(" + chunkStr.toString() + ")");

        int chunkLen = Integer.parseInt(chunkStr.toString());
        // Lengths above maxChunkSize are refused so readChunkBytes cannot run past the end of
        // buffer.
        if (chunkLen > maxChunkSize) {
            throw new IOException("Buffer size limit(" + maxChunkSize + ") exceed. " + chunkLen);
        }
        return chunkLen;
    }

    private void readChunkBytes(int chunkLen) throws IOException {
        int offset = 0;
        do {
            // A read may return fewer bytes than asked, so the loop repeats until the whole chunk
            // is in buffer; end of stream mid-chunk becomes a SocketException.
            int bytesRead = input.read(buffer, offset, chunkLen - offset);
            if (bytesRead == -1)
                throw new SocketException("Client close connection");
            
            offset += bytesRead;
        } while (offset < chunkLen);

        if (TraceLog.getInstance().isDebugEnabled())
            TraceLog.getInstance().debug(logSource, sessionId + "::readChunk", "Received chunk bytes: " + offset);
    }
}
