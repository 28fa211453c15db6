import java.io.IOException;

/**
 * Callbacks for one queued message: the response once fully read, or the IO error that ended the
 * exchange.
 */
public interface ResponseListener {

	/**
	 * Called upon successful deserialization and construction of a response message.
	 * @param message parsed response
	 */
	public void responseReceived(MercuryMessage message);
	
	/**
	 * Called if a communication error is detected which does not allow the pairing of a response
	 * to this request.
	 * @param e IOException describing the error 
	 */
	public void communicationError(IOException e);
}
