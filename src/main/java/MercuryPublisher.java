/**
 * Asynchronous sending: broadcast, send to one listener, and shutdown.
 */
public interface MercuryPublisher {

    public void publish(PendingMessage msg);
    public void publishTo(String listenerId, PendingMessage msg);
    public void shutdown();

}
