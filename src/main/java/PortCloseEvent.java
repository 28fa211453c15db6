/**
 * Port event for a port that was closed; toString reports only the port number.
 */
public class PortCloseEvent extends PortEvent {
	private static final String eventName = "PortCloseEvent";

	public PortCloseEvent(int port) {
		super(port);
	}

	@Override
	public String toString() {
		return "PortCloseEvent{" + "port=" + getPort() + '}';
	}
}
