/**
 * Connection event for a newly opened connection; proxy and remote host and port pass to the
 * parent unchanged.
 */
public class NewConnectionEvent extends ConnectionEvent {
	private static final String eventName = "NewConnectionEvent";

	public NewConnectionEvent(String proxyHost, int proxyPort, String remoteHost, int remotePort) {
		super(proxyHost, proxyPort, remoteHost, remotePort);
	}
}
