/*
 * Runs one TLS server: opens the listening socket for its configuration, then accepts clients in a
 * loop. It posts events for port open, each connection, and each session's creation, failure and
 * close. Each client gets a ServerMercurySession, run on the configured executor or inline on the
 * accept thread when there is none. Accepted sockets are tracked so stop can close the listening
 * socket and every live client. Closing the listening socket makes accept throw, which ends the
 * loop, and run's finally then calls stop. The configuration object serves as the lock around
 * serverSocket.
 */
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import wc.utils.event.WCEventThread;

public class ServerThread implements Runnable {
    
    private final static String logSource = "ServerThread";
    
    private final ServerConfiguration configuration;
    /**
     * Set in run and cleared by stop, each under the configuration monitor.
     */
    private SSLServerSocket serverSocket;
    /**
     * Synchronized because session tasks on pool threads remove sockets while stop may be
     * iterating.
     */
    private final Set<Socket> openSockets = Collections.synchronizedSet(new HashSet<Socket>());

    public ServerThread(ServerConfiguration configuration) {
        this.configuration = configuration;
    }

    public void run() {
        try {
            // Holds the same monitor stop uses when closing and clearing serverSocket.
            synchronized (configuration) {
                serverSocket = (SSLServerSocket) configuration.getSslContext().getServerSocketFactory().createServerSocket(configuration.getPort());
            }

            WCEventThread.getInstance().queueEvent(new PortOpenEvent(configuration.getPort()));

            if (TraceLog.getInstance().isInfoEnabled())
                TraceLog.getInstance().info(logSource, "run", "Waiting for connections on " + configuration.getPort() + ".....");

            // Loops until accept throws, normally because stop closed the server socket.
            while(true) {
                final SSLSocket clientSocket = (SSLSocket) serverSocket.accept();
                WCEventThread.getInstance().queueEvent(new NewConnectionEvent(
                    clientSocket.getInetAddress().getHostAddress(),
                    clientSocket.getPort(),
                    clientSocket.getLocalAddress().getHostAddress(),
                    clientSocket.getLocalPort()
                ));

                // Tracked before the session starts, so stop can close it even while the session
                // is blocked reading.
                openSockets.add(clientSocket);

                Runnable clientSessionRunnable = new Runnable() {
                    public void run() {

                        // Stays null if stream setup or the constructor throws; the exception and
                        // closed events then carry null.
                        ServerMercurySession session = null;
                        try {
                            session = new ServerMercurySession(clientSocket.getInputStream(), clientSocket.getOutputStream(), configuration.getSessionHandler());
                            WCEventThread.getInstance().queueEvent(new ServerSessionCreatedEvent(session));
                            
                            session.execute();
                            
                        } catch (Exception e) {
                            WCEventThread.getInstance().queueEvent(new ServerSessionExceptionEvent(session, e));
                            
                            if (TraceLog.getInstance().isErrorEnabled()) {
                                TraceLog.getInstance().error("ServerRunnable:InnerClass", "run", "ERROR: While transferring data. " + e);
                                TraceLog.getInstance().logException("ServerRunnable:InnerClass", "run", e);
                            }
                        } catch (Throwable e) {
                            if (TraceLog.getInstance().isErrorEnabled()) {
                                TraceLog.getInstance().error("ServerRunnable:InnerClass", "run", "ERROR: Uncaught runtime exception. " + e);
                                TraceLog.getInstance().logException("ServerRunnable:InnerClass", "run", e);
                            }
                        } finally {
                            // Posted on every path, before the socket is closed and untracked.
                            WCEventThread.getInstance().queueEvent(new ServerSessionClosedEvent(session));
                            
                            closeSocketQuietly(clientSocket);
                            openSockets.remove(clientSocket);
                        }
                    }
                };

                // Without an executor the session runs on this thread, so no new client is
                // accepted until it ends.
                if (configuration.getExecutor() != null) {
                    configuration.getExecutor().execute(clientSessionRunnable);
                } else {
                    clientSessionRunnable.run();
                }
            }            
        } catch (SocketException e) {
            // A closed socket makes accept report "Socket closed", so that message is treated as a
            // normal shutdown and not logged.
            if (!e.getMessage().equalsIgnoreCase("socket closed")) {
                SystemLog.getInstance().log(logSource, SystemLog.Level.ERROR, "Error during socket accept on port: " + configuration.getPort() + ". " + e);
            }
        } catch (IOException e) {
            SystemLog.getInstance().log(logSource, SystemLog.Level.ERROR, "Error while opening mercury server port: " + configuration.getPort() + ". " + e);
        } catch (Throwable e) {
            if (TraceLog.getInstance().isErrorEnabled()) {
                TraceLog.getInstance().error(logSource, "run", "ERROR: Uncaught runtime exception. " + e);
                TraceLog.getInstance().logException(logSource, "run", e);
            }
        } finally {
            // Runs on every exit, so a failed or finished run releases the port and any client
            // sockets.
            stop();
        }
    }

    private boolean closeServerSocket(SSLServerSocket serverSocket) {
        // Returns false when there is no socket, so PortCloseEvent is posted once even when both
        // run's finally and an outside caller call stop.
        if (serverSocket == null)
            return false;
        
        try {
            serverSocket.close();
        } catch (IOException e) {
            SystemLog.getInstance().log(logSource, SystemLog.Level.ERROR, "Error while closing mercury server port: " + configuration.getPort() + ". " + e);
        }

        return true;
    }
    
    /**
     * Close failures are logged, never thrown, so cleanup of the remaining sockets continues.
     */
    private static void closeSocketQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            SystemLog.getInstance().log(logSource, SystemLog.Level.ERROR, "Error while closing open client socket: " + socket + ". " + e);
        }
    }

    private void closeOpenSockets() {
        // Iterating a synchronized set requires holding its lock; sessions removing their socket
        // wait until the loop ends.
        synchronized (openSockets) {
            for (Socket openSocket : openSockets)
                closeSocketQuietly(openSocket);
        }
    }

    /**
     * Can be called repeatedly from any thread: the server socket is closed only the first time,
     * while tracked client sockets are closed on every call.
     */
    public void stop() {
        synchronized (configuration) {
            if (closeServerSocket(serverSocket)) {
                WCEventThread.getInstance().queueEvent(new PortCloseEvent(configuration.getPort()));
                
                serverSocket = null;
            }
        }

        closeOpenSockets();
    }

    public ServerConfiguration getConfiguration() {
        return configuration;
    }

}
