/**
 * An immutable record of one proxied connection, holding the proxy's host and port and the remote
 * host and port set by the constructor; its only behaviour is toString.
 */
public class ConnectionEvent implements MercuryEvent {

	private static final String eventName = "ConnectionEvent";

	private final String proxyHost;
	private final int proxyPort;
	private final String remoteHost;
	private final int remotePort;

	public ConnectionEvent(String proxyHost, int proxyPort, String remoteHost, int remotePort) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
	}

	@Override
	public String toString() {
		// Uses the runtime class's simple name, so a subclass prints under its own name; a null
		// host prints as the text null.
		return getClass().getSimpleName() + "{" + "proxyHost=" + proxyHost + ", proxyPort=" + proxyPort + ", remoteHost=" + remoteHost + ", remotePort=" + remotePort + '}';
	}
}
