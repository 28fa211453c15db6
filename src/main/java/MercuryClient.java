/*
 * Opens client-side Mercury sessions over TLS. Each call connects a fresh SSLSocket, wraps its
 * streams in a QueuedMercurySession and starts a dedicated thread that runs the session until it
 * ends. After the session ends, that thread marks it stopped, closes the socket and hands the
 * close reason to finish. The returned handle stays usable for sends while that thread runs,
 * without the caller owning the socket.
 */
import java.io.IOException;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class MercuryClient {

    private final static String logSource = "Client";
    
    private final SSLContext sslContext;
    private final HandlerFactory handlerFactory;

    public MercuryClient(SSLContext sslContext, HandlerFactory handlerFactory) {
        this.sslContext = sslContext;
        this.handlerFactory = handlerFactory;
    }
    
    public SessionHandle openSession(String hostname, int port) throws IOException {
        final SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket();
        // Reads that wait more than 60 seconds throw, so a silent peer ends the session instead of
        // blocking the thread forever.
        socket.setSoTimeout(60000);
        try {
            // Connecting is limited to 10 seconds; on failure the socket is closed here because no
            // session thread owns it yet.
            socket.connect(new InetSocketAddress(hostname, port), 10000);
        } catch (IOException e) {
            socket.close();
            throw e;
        }

        final QueuedMercurySession session = new QueuedMercurySession(socket.getInputStream(), socket.getOutputStream(), handlerFactory);
        
        new Thread(new Runnable() {

            public void run() {

                // Kept if neither branch below sets a reason, e.g. when an Error escapes execute.
                CloseState closeState = CloseState.closedUnknown();
                try {
                    session.execute();
                    closeState = session.getCloseReason();
                } catch (IOException e) {
                    if (TraceLog.getInstance().isErrorEnabled()) {
                        TraceLog.getInstance().error(logSource, "openSession", "An IO exception was thrown. " + e);
                        TraceLog.getInstance().logException(logSource, "openSession", e);
                    }

                    closeState = session.getCloseReason();
                } catch (Exception e) {
                    if (TraceLog.getInstance().isErrorEnabled()) {
                        TraceLog.getInstance().error(logSource, "openSession", "Uncaught client session exception. " + e);
                        TraceLog.getInstance().logException(logSource, "openSession", e);
                    }

                    closeState = CloseState.closedByUncaughtException(e, session.getCurrentMessage());
                } finally {
                    // Order matters: mark stopped, close the socket, then report the close state,
                    // so finish runs only after the connection is gone.
                    session.markStopped();
                    try {
                        socket.close();
                    } catch (IOException e) {
                        if (TraceLog.getInstance().isErrorEnabled()) {
                            TraceLog.getInstance().error(logSource, "openSession", "ERROR: Closing client mercury socket. " + e);
                        }
                    }

                    session.finish(closeState);
                }
            }
        }).start();

        return session;
    }

}
