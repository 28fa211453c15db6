/*
 * Checks topic delivery over a broker embedded in the JVM. Three subscribers named A, B and C each
 * collect their decoded messages in a queue. Publishers named A and D send broadcast and addressed
 * messages. The assertions show that a broadcast skips the subscriber named like its publisher,
 * and an addressed one reaches only its target.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MercuryActiveMQTest {

	/** A subscriber whose handlers hand each decoded message to its queue. */
	private static class Received implements HandlerFactory {
		/**
		 * Filled by the handler's getMessage on the subscriber's side and drained by next on the
		 * test thread; the blocking queue lets both sides use it at once.
		 */
		final BlockingQueue<TextMessage> messages = new LinkedBlockingQueue<>();

		public MessageHandler createHandler(String type) {
			return new TextHandler(type) {
				@Override
				public MercuryMessage getMessage() {
					TextMessage message = (TextMessage) super.getMessage();
					messages.add(message);
					return message;
				}
			};
		}

		/**
		 * Waits up to ten seconds; a null result fails the test with a message instead of blocking
		 * forever.
		 */
		TextMessage next() throws InterruptedException {
			TextMessage message = messages.poll(10, TimeUnit.SECONDS);
			assertNotNull("no message arrived", message);
			return message;
		}
	}

	@Test
	public void publishedMessagesReachTheSubscribersTheyAreFor() throws Exception {
		// Both properties are set before any subscriber or publisher is built; the URL names a
		// non-persistent broker embedded in this JVM.
		System.setProperty("wc.mercury.jmx.url", "vm://mercury-test?broker.persistent=false&broker.useJmx=false");
		System.setProperty("wc.mercury.jmx.topic", "mercury.test");
		Received a = new Received(), b = new Received(), c = new Received();
		MercurySubscriber subscriberA = new MercurySubscriber("A", a);
		MercurySubscriber subscriberB = new MercurySubscriber("B", b);
		MercurySubscriber subscriberC = new MercurySubscriber("C", c);
		ActiveMQPublisher publisherA = new ActiveMQPublisher("A");
		ActiveMQPublisher publisherD = new ActiveMQPublisher("D");
		try {
			subscriberA.start();
			subscriberB.start();
			subscriberC.start();

			// Bytes that are not valid UTF-8 are compared through getBytes, not getContent, so the
			// check is on the raw payload.
			byte[] bytes = {1, (byte) 0xFF, 2, (byte) 0xFE, 3};
			publisherA.publish(new TextMessage("greet", bytes));
			// A is not read here; the last assertion, that A's next message is D's, shows A never
			// got this broadcast from its namesake.
			for (Received subscriber : new Received[]{b, c}) {
				TextMessage message = subscriber.next();
				assertEquals("greet", message.getType());
				assertArrayEquals(bytes, message.getBytes());
			}

			// Addressed to C only; B's next message being D's shows B never decoded it.
			publisherA.publishTo("C", new TextMessage("direct", "to C only"));
			assertEquals("to C only", c.next().getContent());

			// Each subscriber takes the topic in order: the next message that B and A decode is D's.
			publisherD.publish(new TextMessage("greet", "from D"));
			assertEquals("from D", b.next().getContent());
			assertEquals("from D", a.next().getContent());
		} finally {
			// Runs even when an assertion fails, so publishers and subscribers from this test are
			// always shut down.
			publisherA.shutdown();
			publisherD.shutdown();
			subscriberA.stop();
			subscriberB.stop();
			subscriberC.stop();
		}
	}
}
