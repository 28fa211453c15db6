/*
 * Subscribes to an ActiveMQ topic and answers each incoming bytes message by running an
 * ActiveMQRequestSession on the listener thread. Messages published by this subscriber are
 * dropped, and messages addressed to another recipient are only logged. The constructor opens the
 * connection, session and consumer; start must be called to register the listener and begin
 * delivery, and stop closes all three.
 */
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;

public class MercurySubscriber implements MessageListener, JmsLifecycle {

	private final static String loggerName = "MessageSubscriber";

	private final String subscriberId;
	private final HandlerFactory handlerFactory;
	private final Connection connection;
	private final Session session;
	private final MessageConsumer consumer;

	public MercurySubscriber(String subscriberId, HandlerFactory handlerFactory) throws JMSException {
		this.subscriberId = subscriberId;
		this.handlerFactory = handlerFactory;

		// The broker URL and topic name are read from the system properties wc.mercury.jmx.url and
		// wc.mercury.jmx.topic.
		ConnectionFactory connectionFactory = new ActiveMQConnectionFactory(System.getProperty("wc.mercury.jmx.url"));
		connection = connectionFactory.createConnection();
		try {
			// Non-transacted with auto-acknowledge, so each message is acknowledged once onMessage
			// returns, even when handling failed.
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

			Topic destination = session.createTopic(System.getProperty("wc.mercury.jmx.topic"));
			consumer = session.createConsumer(destination);
		} catch (JMSException | RuntimeException e) {
			// The caller gets no object when the constructor throws, so the connection is closed
			// here before rethrowing.
			connection.close();
			throw e;
		}
	}

	@Override
	public void onMessage(Message message) {
		String location = subscriberId + "::onMessage";

		// Messages of any other JMS type are ignored without logging.
		if (message instanceof BytesMessage) {
			try {

				String publisherId = message.getStringProperty("publisherID");

				// Comparison ignores case; a missing publisherID property is null, never matches,
				// and the message goes on to the recipient check.
				if (subscriberId.equalsIgnoreCase(publisherId)) {
					if (LoggerFacade.getLogger().isDebugEnabled()) {
						LoggerFacade.getLogger().debug(loggerName, location, String.format("Publisher uuid %s matches subscriber uuid %s", publisherId, subscriberId));
					}

					// We are the publisher so ignore the message.
					return;
				}
				
				String recipientId = message.getStringProperty("recipientID");
				
				// Process messages that do not specify an "recipientID" property OR whose 
				// recipientID does match this subscriber.  
				if (recipientId == null || subscriberId.equalsIgnoreCase(recipientId)) {
					// Handled synchronously, so the next message is not delivered to this listener
					// until execute returns.
					ActiveMQRequestSession session = new ActiveMQRequestSession(subscriberId, (BytesMessage) message, handlerFactory);
					session.execute();
				} else {
					if (LoggerFacade.getLogger().isDebugEnabled()) {
						LoggerFacade.getLogger().debug(loggerName, location, String.format("Recipient uuid %s does not match subscriber %s", recipientId, subscriberId));
					}
				}

			} catch (JMSException | IOException e) {
				// Errors are logged only when error logging is enabled and are not rethrown, so
				// the listener keeps receiving later messages.
				if (LoggerFacade.getLogger().isErrorEnabled()) {
					LoggerFacade.getLogger().error(loggerName, location, "Error while receiving mercury message. " + e.toString());
					LoggerFacade.getLogger().logException(loggerName, location, e);
				}
			}
		}
	}

	@Override
	public void start() throws JMSException {
		// The listener is set before the connection starts, because JMS begins delivery only on
		// start.
		consumer.setMessageListener(this);
		connection.start();
	}

	@Override
	public void stop() throws JMSException {
		// Resources are closed in reverse order of creation.
		consumer.close();
		session.close();
		connection.close();
	}
}
