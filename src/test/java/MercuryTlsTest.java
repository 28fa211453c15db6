/*
 * Runs a TLS server and client sessions against each other on a fresh local port per test. Class
 * setup builds both contexts once. Each test registers the upper-casing server factory, and the
 * registry is stopped afterwards. Responses and Closed gather callbacks so the test thread can
 * assert on order, close type, errors and pending messages. The last test drives the session
 * classes over in-memory streams to check framing errors without a network.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MercuryTlsTest {

	/**
	 * Built once in buildContexts and shared by every test, so the provider is registered only
	 * once.
	 */
	private static SSLContext serverContext;
	private static SSLContext clientContext;

	private final ServerRegistry registry = new ServerRegistry();
	/**
	 * A new free port for each test, chosen in startServer before the server is registered.
	 */
	private int port;

	/** Answers each request with its text upper-cased; throws for the type "fail". */
	private static final HandlerFactory serverFactory = type -> {
		// Throwing while a handler is being made is how the IO error test makes the server break a
		// session.
		if (type.equals("fail"))
			throw new IllegalStateException("refused type: " + type);
		return new TextHandler(type) {
			@Override
			public MercuryMessage getMessage() {
				// Replies carry type reply, so Responses records entries such as reply:HELLO.
				return new TextMessage("reply", super.getMessage().getContent().toUpperCase());
			}
		};
	};

	@BeforeClass
	public static void buildContexts() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = MercuryTlsTest.class.getResourceAsStream("/mercury.p12")) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(store, "changeit".toCharArray());
		final KeyManager[] keyManagers = factory.getKeyManagers();

		SecureProviderRegistry.registerProvider(new SecureProvider() {
			public String getName() {
				return "Test";
			}

			public Map<String, KeyManagerProvider> getKeyMaterials() {
				return Collections.singletonMap("server", () -> keyManagers);
			}

			public Map<String, TrustMaterialProvider> getTrustMaterials() {
				return Collections.emptyMap();
			}
		});
		serverContext = SSLContextBuilder.create().withKeyMaterialFrom("server", "Test").build();
		clientContext = SSLContextBuilder.create().withTrustMaterial("TrustAll").build();
	}

	@Before
	public void startServer() throws IOException {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// True here means the port was free in the registry; the registry test relies on a second
		// registration on the same port returning false.
		assertTrue(registry.registerConfiguration(new ServerConfiguration(serverContext, port, serverFactory)));
	}

	@After
	public void stopServer() {
		registry.stopAll();
	}

	/** Opens a session once the server listens, within five seconds. */
	private SessionHandle openSession(Closed closed) throws Exception {
		MercuryClient client = new MercuryClient(clientContext, TextHandler::new);
		// Same retry bound as the example: at most 101 attempts, 50 ms apart, about five seconds.
		for (int tries = 0; ; tries++) {
			try {
				SessionHandle session = client.openSession("localhost", port);
				session.setListener(closed);
				return session;
			} catch (ConnectException e) {
				if (tries == 100)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	private static TextMessage message(String type, String text, Responses responses) {
		TextMessage message = new TextMessage(type, text);
		message.setListener(responses);
		return message;
	}

	@Test
	public void sessionSendsInOrderAndClosesOnTheCloseMessage() throws Exception {
		Closed closed = new Closed();
		Responses responses = new Responses();
		SessionHandle session = openSession(closed);
		session.start();
		TextMessage last = message("greet", "bye", responses);
		// Marked before it is sent, so the session closes right after this third message and not
		// before.
		last.setCloseRequested(true);
		session.send(message("greet", "hello", responses));
		session.send(message("greet", "world", responses));
		session.send(last);

		CloseState state = closed.await();
		assertEquals(CloseState.CloseType.CLOSE_MESSAGE, state.getType());
		// The close state keeps the very message object that asked to close.
		assertSame(last, state.getTriggerMessage().get());
		// Replies arrive in send order, one for each message including the one that closed the
		// session.
		assertEquals(Arrays.asList("reply:HELLO", "reply:WORLD", "reply:BYE"), responses.received);
		assertTrue(closed.pending.isEmpty());
		assertFalse(session.isRunning());
	}

	@Test
	public void registryRefusesATakenPortAndStopsAll() throws Exception {
		Closed closed = new Closed();
		openSession(closed);
		// A second configuration on a taken port is refused and leaves the registered ports as
		// they were.
		assertFalse(registry.registerConfiguration(new ServerConfiguration(serverContext, port, serverFactory)));
		assertEquals(Collections.singleton(port), registry.getRegisteredPorts());
		// Waits for the open session to close on its own before stopping the registry.
		closed.await();

		registry.stopAll();
		assertTrue(registry.getRegisteredPorts().isEmpty());
		// Once stopped, nothing listens on the port, so a new connection fails with an
		// IOException.
		assertThrows(IOException.class, () -> new MercuryClient(clientContext, TextHandler::new).openSession("localhost", port));
	}

	@Test
	public void sessionClosesOnTimeoutAndOnIoError() throws Exception {
		Closed idle = new Closed();
		// Nothing is sent, so the session closes on its idle timeout, which does not count as a
		// failure.
		openSession(idle);
		CloseState state = idle.await();
		assertEquals(CloseState.CloseType.TIMEOUT, state.getType());
		assertFalse(CloseStateUtils.isFailure(state));

		Closed dropped = new Closed();
		Responses refused = new Responses();
		SessionHandle session = openSession(dropped);
		TextMessage queued = message("greet", "never", new Responses());
		// Type fail makes the server factory throw, which closes the session with an IO error
		// before queued is sent.
		session.send(message("fail", "no", refused));
		session.send(queued);

		state = dropped.await();
		assertEquals(CloseState.CloseType.IO_EXCEPTION, state.getType());
		assertTrue(CloseStateUtils.isFailure(state));
		assertTrue(refused.received.isEmpty());
		assertEquals(1, refused.errors.size());
		// The listener's one error is the same exception object the close state carries.
		assertSame(refused.errors.get(0), state.getException().get());
		// The unsent message is returned to the close listener as pending.
		assertEquals(Collections.singletonList(queued), dropped.pending);
	}

	@Test
	public void contextBuilderRefusesUnknownNames() {
		assertThrows(SecureProviderNotFoundException.class, () -> SSLContextBuilder.create().withKeyMaterialFrom("server", "Unknown"));
		assertThrows(MaterialNotFoundException.class, () -> SSLContextBuilder.create().withTrustMaterial("Unknown"));
	}

	@Test
	public void framingRefusesAChunkOverTheLimitAndACutMessage() {
		// A length line of 1025 is over the chunk limit and refused at once.
		assertThrows(IOException.class, serverSession("1025\n")::execute);
		// Reads as a 5-byte type and a 2-byte chunk, after which the input ends, so the message is
		// cut and refused.
		assertThrows(IOException.class, serverSession("5\ngreet2\nhi")::execute);

		Responses responses = new Responses();
		QueuedMercurySession client = new QueuedMercurySession(
				new ByteArrayInputStream("5\nreply2\nhi".getBytes(StandardCharsets.UTF_8)), new ByteArrayOutputStream(), TextHandler::new);
		client.send(message("greet", "hello", responses));
		// The reply is cut the same way on the client side, so no response is delivered.
		assertThrows(IOException.class, client::execute);
		assertTrue(responses.received.isEmpty());
	}

	private static ServerMercurySession serverSession(String input) {
		return new ServerMercurySession(
				new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), new ByteArrayOutputStream(), TextHandler::new);
	}

	/**
	 * Copy-on-write lists let the test thread read what callbacks add from another thread.
	 */
	private static class Responses implements ResponseListener {
		final List<String> received = new CopyOnWriteArrayList<>();
		final List<IOException> errors = new CopyOnWriteArrayList<>();

		public void responseReceived(MercuryMessage message) {
			received.add(message.getType() + ":" + message.getContent());
		}

		public void communicationError(IOException e) {
			errors.add(e);
		}
	}

	private static class Closed implements CloseNotifier {
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Volatile, together with the latch, makes the values written in notifyClosed visible to
		 * the test thread after await.
		 */
		volatile CloseState state;
		volatile List<PendingMessage> pending;

		public void notifyClosed(CloseState closeState, List<PendingMessage> pendingMessages) {
			state = closeState;
			pending = pendingMessages;
			done.countDown();
		}

		CloseState await() throws InterruptedException {
			// Fails the test if no close comes within ten seconds.
			assertTrue("session did not close", done.await(10, TimeUnit.SECONDS));
			return state;
		}
	}
}
