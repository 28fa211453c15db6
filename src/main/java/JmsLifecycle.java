/*
 * Start and stop hooks for components holding JMS resources.
 */
import javax.jms.JMSException;

public interface JmsLifecycle {

    public void start() throws JMSException;
    public void stop() throws JMSException;

}
