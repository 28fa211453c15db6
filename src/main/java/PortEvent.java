/**
 * Base event carrying a single port number, fixed at construction.
 */
public class PortEvent implements MercuryEvent {
	
	private static final String eventName = "PortEvent";
	
	private final int port;
	
    public PortEvent(int port) {
        this.port = port;
    }

    /**
     * Get the port for this event.
     * @return port
     */
    public int getPort() {
        return this.port;
    }
}
