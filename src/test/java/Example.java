/*
 * Runs the library end to end: a TLS server on a free local port answers each word upper-cased,
 * and a client session sends the words, with the last one asking to close. A latch released by the
 * close listener lets main go on. The same words are then published over a broker embedded in this
 * JVM to one subscriber, whose handler counts them down on a second latch. Word and WordHandler
 * are the message and decoder that both halves share.
 */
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The library as a caller uses it: sends the words given as arguments over TLS to a local server that
 * answers each upper-cased, then publishes them over an ActiveMQ broker embedded in this JVM.
 */
public class Example {

    /** A message of one word. */
    static class Word extends PendingMessage {
        /**
         * The message type, which becomes the type a receiving factory is asked to build a handler
         * for.
         */
        private final String type;
        private final byte[] text;
        /**
         * How many bytes of text earlier read calls have already handed out; it only grows.
         */
        private int sent;

        Word(String type, String text) {
            this.type = type;
            this.text = text.getBytes(StandardCharsets.UTF_8);
        }

        /**
         * Copies as much of the rest as fits after offset and returns the count, which is zero
         * once all is sent. For example, with "hello" (5 bytes) and a 4-byte buffer at offset 0,
         * the first call copies 4, the second 1, and the third 0.
         */
        public int read(byte[] buffer, int offset) {
            int count = Math.min(text.length - sent, buffer.length - offset);
            System.arraycopy(text, sent, buffer, offset, count);
            sent += count;
            return count;
        }

        public String getType() {
            return type;
        }

        public String getContent() {
            return new String(text, StandardCharsets.UTF_8);
        }

        /**
         * Rebuilds the message from its text, so the copy starts again at byte zero whatever this
         * one has sent.
         */
        public Word clone() {
            return new Word(type, getContent());
        }
    }

    /** Reads a message back into a Word. */
    static class WordHandler implements MessageHandler {
        private final String type;
        private final ByteArrayOutputStream text = new ByteArrayOutputStream();

        WordHandler(String type) {
            this.type = type;
        }

        public Class<? extends MercuryMessage> getMessageClass() {
            return Word.class;
        }

        /**
         * A negative length counts as zero and writes nothing. Bytes pile up over every call, so
         * getMessage returns all of them so far.
         */
        public int consume(byte[] buffer, int len) {
            text.write(buffer, 0, Math.max(len, 0));
            return Math.max(len, 0);
        }

        public MercuryMessage getMessage() {
            return new Word(type, new String(text.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] args) throws Exception {
        // Without arguments, the two default words are sent.
        List<String> words = args.length > 0 ? Arrays.asList(args) : Arrays.asList("hello", "mercury");

        // TLS: the server's key comes from a provider of our own, the client trusts all.
        final KeyManager[] keyManagers = loadKeyManagers("/mercury.p12", "changeit".toCharArray());
        // The provider is registered under the name Example, and its key material named server
        // returns the key managers loaded above; the server context at the next line finds them by
        // that same pair of names.
        SecureProviderRegistry.registerProvider(new SecureProvider() {
            public String getName() {
                return "Example";
            }

            public Map<String, KeyManagerProvider> getKeyMaterials() {
                return Collections.singletonMap("server", () -> keyManagers);
            }

            public Map<String, TrustMaterialProvider> getTrustMaterials() {
                return Collections.emptyMap();
            }
        });
        SSLContext serverContext = SSLContextBuilder.create().withKeyMaterialFrom("server", "Example").build();
        SSLContext clientContext = SSLContextBuilder.create().withTrustMaterial("TrustAll").build();

        // Binding port 0 lets the system pick a free port. The socket is closed so the server can
        // bind the number itself.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ServerRegistry servers = new ServerRegistry();
        // The factory builds one handler per incoming type, and the handler answers with type
        // reply and the decoded text upper-cased.
        servers.registerConfiguration(new ServerConfiguration(serverContext, port, type -> new WordHandler(type) {
            public MercuryMessage getMessage() {
                return new Word("reply", super.getMessage().getContent().toUpperCase());
            }
        }));

        final CountDownLatch closed = new CountDownLatch(1);
        SessionHandle session = openWhenListening(new MercuryClient(clientContext, WordHandler::new), port);
        // Fires once when the session ends and prints why it closed and how many messages were
        // never sent.
        session.setListener((closeState, pending) -> {
            System.out.println("session closed: " + closeState.getType() + ", " + pending.size() + " unsent");
            closed.countDown();
        });
        ResponseListener printer = new ResponseListener() {
            public void responseReceived(MercuryMessage message) {
                System.out.println("response: " + message.getContent());
            }

            public void communicationError(IOException e) {
                System.out.println("not answered: " + e);
            }
        };
        for (int i = 0; i < words.size(); i++) {
            Word word = new Word("word", words.get(i));
            word.setListener(printer);
            // Only the last word carries the close request, so the session ends after it and the
            // listener releases the latch.
            word.setCloseRequested(i == words.size() - 1);
            session.send(word);
        }
        // Waits ten seconds at most and ignores the result, so the example goes on even if the
        // session never closed.
        closed.await(10, TimeUnit.SECONDS);
        servers.stopAll();

        // ActiveMQ: a broker in this JVM, one subscriber, one publisher.
        System.setProperty("wc.mercury.jmx.url", "vm://example?broker.persistent=false&broker.useJmx=false");
        System.setProperty("wc.mercury.jmx.topic", "mercury.example");
        // Counts one per word. Each decoded message counts it down once inside the subscriber's
        // handler.
        final CountDownLatch received = new CountDownLatch(words.size());
        MercurySubscriber subscriber = new MercurySubscriber("listener", type -> new WordHandler(type) {
            public MercuryMessage getMessage() {
                MercuryMessage message = super.getMessage();
                System.out.println("subscriber received: " + message.getType() + " " + message.getContent());
                received.countDown();
                return message;
            }
        });
        subscriber.start();
        ActiveMQPublisher publisher = new ActiveMQPublisher("example");
        for (String word : words)
            publisher.publish(new Word("word", word));
        // Returns after ten seconds even if not every word arrived.
        received.await(10, TimeUnit.SECONDS);
        publisher.shutdown();
        subscriber.stop();
    }

    private static KeyManager[] loadKeyManagers(String resource, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // A missing resource gives a null stream, and KeyStore.load with null input makes an empty
        // store rather than failing.
        try (InputStream in = Example.class.getResourceAsStream(resource)) {
            store.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, password);
        return factory.getKeyManagers();
    }

    /** The server starts on its own thread: try until it listens, five seconds at most. */
    private static SessionHandle openWhenListening(MercuryClient client, int port) throws Exception {
        // Up to 101 attempts with 50 ms between them: the 101st ConnectException is rethrown after
        // 100 sleeps, about five seconds in all.
        for (int tries = 0; ; tries++) {
            try {
                return client.openSession("localhost", port);
            } catch (ConnectException e) {
                if (tries == 100)
                    throw e;
                Thread.sleep(50);
            }
        }
    }
}
