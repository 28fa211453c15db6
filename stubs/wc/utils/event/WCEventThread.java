// Stand-in for the outside event library wc.utils.event, which no registry serves: one daemon thread
// takes the queued events in order and writes each one to the log.
package wc.utils.event;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WCEventThread implements Runnable {

    private static final WCEventThread instance = new WCEventThread();

    private final Logger logger = Logger.getLogger(WCEventThread.class.getName());
    private final BlockingQueue<WCEvent> events = new LinkedBlockingQueue<>();

    private WCEventThread() {
        Thread thread = new Thread(this, "WCEventThread");
        thread.setDaemon(true);
        thread.start();
    }

    public static WCEventThread getInstance() {
        return instance;
    }

    public void queueEvent(WCEvent event) {
        events.offer(event);
    }

    @Override
    public void run() {
        try {
            while (true)
                logger.log(Level.INFO, String.valueOf(events.take()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
