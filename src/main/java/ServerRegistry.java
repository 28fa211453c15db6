/*
 * Keeps the running ServerThreads, at most one per port, and owns their lifecycle.
 * registerConfiguration checks the port, stores a new ServerThread and starts it on its own
 * thread. removeConfiguration and stopAll stop servers and drop them from the set. Every access to
 * the set goes through one reentrant lock.
 */
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

public class ServerRegistry {

    private final static String logSource = "Server";
    
    private final Set<ServerThread> servers;
    private final ReentrantLock lock;

    public ServerRegistry() {
        this.servers = new HashSet<ServerThread>();
        lock = new ReentrantLock();
    }

    /**
     * Takes the lock itself; because the lock is reentrant, this also works when addServer already
     * holds it.
     */
    private boolean isPortRegistered(int port) {
        lock.lock();
        try {
            for (ServerThread serverRunnable : servers) {
                if (serverRunnable.getConfiguration().getPort() == port)
                    return true;
            }

            return false;
        } finally {
            lock.unlock();
        }
    }

    private boolean addServer(ServerThread server) {
        lock.lock();
        try {
            // Check and add happen in one lock hold, so two registrations for the same port cannot
            // both succeed, even though registerConfiguration's first check ran outside the lock.
            return !isPortRegistered(server.getConfiguration().getPort()) && servers.add(server);
        } finally {
            lock.unlock();
        }
    }

    public boolean registerConfiguration(ServerConfiguration configuration) {
        // Early check that gives a clear log message; addServer repeats it under the lock.
        if (isPortRegistered(configuration.getPort())) {
            if (TraceLog.getInstance().isErrorEnabled())
                TraceLog.getInstance().error(logSource, "registerServerConfiguration", "ERROR: Configuration already running on port: " + configuration.getPort());
            return false;
        }

        ServerThread runnable = new ServerThread(configuration);
        // The thread starts only after the server is in the set, so a port conflict never opens a
        // socket.
        if (addServer(runnable)) {
            startServer(runnable);
            return true;
        }

        if (TraceLog.getInstance().isErrorEnabled()) {
            TraceLog.getInstance().error(logSource, "registerServerConfiguration", "ERROR: Unable to store runnable instance: " + configuration.getPort());
        }
        return false;
    }
    
    private void startServer(ServerThread runnable) {
        new Thread(runnable).start();
    }

    public void removeConfiguration(ServerConfiguration configuration) {
        lock.lock();
        try {
            ServerThread runnable = null;
            for (ServerThread r : servers) {
                // Matched with equals, which ServerConfiguration does not override, so only the
                // same instance matches.
                if (r.getConfiguration().equals(configuration)) {
                    runnable = r;
                    break;
                }
            }

            if (runnable != null) {
                // Removal and stop both happen under the lock, so a new registration on this port
                // waits until the old server socket is closed.
                servers.remove(runnable);
                runnable.stop();
            }
        } finally {
            lock.unlock();
        }
    }

    public void stopAll() {
        lock.lock();
        try {
            for (ServerThread runnable : servers)
                runnable.stop();

            servers.clear();
        } finally {
            lock.unlock();
        }
    }

    public Set<Integer> getRegisteredPorts() {
        // TreeSet gives the ports sorted, and it is a new set, so callers can change it without
        // touching the registry.
        Set<Integer> portSet = new TreeSet<Integer>();
        lock.lock();
        try {
            for (ServerThread runnable : servers)
                portSet.add(runnable.getConfiguration().getPort());
        } finally {
            lock.unlock();
        }

        return portSet;
    }
}
