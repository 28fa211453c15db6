/**
 * Port event for a port that was opened; toString reports only the port number.
 */
public class PortOpenEvent extends PortEvent {
	private static final String eventName = "PortOpenEvent";

	public PortOpenEvent(int port) {
		super(port);
	}

	@Override
	public String toString() {
		return "PortOpenEvent{" + "port=" + getPort() + '}';
	}
}
