/*
 * Fixed settings for one TLS listening server: context, port, session handler factory and optional
 * executor. With a null executor, ServerThread runs each client session on its accept thread, one
 * at a time.
 */
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.SSLContext;

public class ServerConfiguration {

    private final static String logSource = "ServerConfiguration";
    
    private final SSLContext sslContext;
    private final int port;
    private final ThreadPoolExecutor executor;
    private final HandlerFactory sessionHandler;

    public ServerConfiguration(SSLContext sslContext, int port, HandlerFactory sessionHandler) {
        this(sslContext, port, sessionHandler, null);
    }

    public ServerConfiguration(SSLContext sslContext, int port, HandlerFactory sessionHandler, ThreadPoolExecutor executor) {
        // Only the context is checked; the handler factory and executor may be null.
        if (sslContext == null)
            throw new IllegalArgumentException("Context cannot be null");
        
        this.sslContext = sslContext;
        this.port = port;
        this.sessionHandler = sessionHandler;
        this.executor = executor;
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    public int getPort() {
        return port;
    }

    public final HandlerFactory getSessionHandler() {
        return sessionHandler;
    }
}
