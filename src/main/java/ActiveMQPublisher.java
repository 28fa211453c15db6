/*
 * Publishes outgoing messages to a JMS topic on an ActiveMQ broker. Each message is handed to a
 * pool of five worker threads, so callers never wait on the broker. Each queued task opens its own
 * connection and session, and has ActiveMQSenderSession write the payload into a BytesMessage
 * using MercurySession's chunked framing. It then tags the message with publisher and optional
 * recipient properties, sends it non-persistently and closes everything. Broker URL and topic name
 * are read from system properties at send time, and JMS or I/O failures inside a task are logged
 * rather than thrown.
 */
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class ActiveMQPublisher implements MercuryPublisher {
    
    private final static String logSource = "MercuryActiveMQPublisher";

    private final ExecutorService executor;
    private final String publisherId;

    public ActiveMQPublisher(String publisherId) {
        // Five threads cap how many broker connections are open at once; extra tasks wait in the
        // executor's unbounded queue.
        executor = Executors.newFixedThreadPool(5);
        this.publisherId = publisherId;
    }

    @Override
    public void publish(final PendingMessage msg) {
        // An empty recipient id means broadcast, so PublishTask leaves out the recipientID
        // property.
        executor.execute(new PublishTask(publisherId, "", msg));
    }

    @Override
    public void publishTo(String listenerId, PendingMessage msg) {
        // listenerId must be non-null, because run calls isEmpty on it.
        executor.execute(new PublishTask(publisherId, listenerId, msg));
    }

    @Override
    public void shutdown() {
        // Stops accepting new tasks but lets queued and running ones finish; publishing after this
        // is rejected by the executor.
        executor.shutdown();
    }
    
    /**
     * One send, carrying all it needs so it can run on any pool thread without shared mutable
     * state.
     */
    private static class PublishTask implements Runnable {
        private final PendingMessage payload;
        private final String publisherId;
        private final String recipientId;

        public PublishTask(String publisherId, String recipientId, PendingMessage payload) {
            this.payload = payload;
            this.publisherId = publisherId;
            this.recipientId = recipientId;
        }

        public void run() {
            String methodName = "Publisher[" + publisherId + "]::run";
            Connection connection = null;
            Session session = null;
            try {
                // A new factory and connection for every message, with the broker URL read from
                // the system property on each run.
                connection = new ActiveMQConnectionFactory(System.getProperty("wc.mercury.jmx.url")).createConnection();
                connection.start();

                // Non-transacted with auto-acknowledge, so the send takes effect without a commit.
                session = connection.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);

                Destination dest = session.createTopic(System.getProperty("wc.mercury.jmx.topic"));
                MessageProducer producer = session.createProducer(dest);
                // The broker does not store NON_PERSISTENT messages, so one can be lost if the
                // broker restarts before delivery.
                producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

                BytesMessage message = session.createBytesMessage();
                // Fills the body with the type chunk, the payload chunks and the final zero chunk
                // before the properties are set. It also queues a MessageSentEvent, which happens
                // even if producer.send below then fails.
                new ActiveMQSenderSession(publisherId, message, payload).execute();

                message.setStringProperty("publisherID", publisherId);
                // Only targeted sends carry recipientID; on broadcasts the property is absent
                // rather than empty.
                if (!recipientId.isEmpty())
                    message.setStringProperty("recipientID", recipientId);

                producer.send(message);
            } catch (JMSException ex) {
                if (TraceLog.getInstance().isErrorEnabled()) {
                    TraceLog.getInstance().error(logSource, methodName, String.format("Exception while transferring message '%s'. %s", payload.getType(), ex.toString()));
                    TraceLog.getInstance().logException(logSource, methodName, ex);
                }
            } catch (IOException ex) {
                if (TraceLog.getInstance().isErrorEnabled()) {
                    TraceLog.getInstance().error(logSource, methodName, String.format("Exception while transferring message '%s'. %s", payload.getType(), ex.toString()));
                    TraceLog.getInstance().logException(logSource, methodName, ex);
                }
            } finally {
                // The session is closed before its connection; either may still be null if setup
                // failed early.
                if (session != null) {
                    try {
                        session.close();
                    } catch (JMSException e) {
                        SystemLog.getInstance().log("Publisher:" + publisherId, SystemLog.Level.ERROR, String.format("Error shutting down session. %s", e.toString()));
                    }
                }
                
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (JMSException e) {
                        SystemLog.getInstance().log("Publisher:" + publisherId, SystemLog.Level.ERROR, String.format("Error shutting down connection. %s", e.toString()));
                    }
                }
            }
        }
    }
}
