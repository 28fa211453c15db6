/**
 * The sessions call consume once per received chunk, including a last call with len 0, and then
 * call getMessage.
 */
public interface MessageHandler {

	/**
	 * @return type of the new message that this handler owns
	 */
	public Class<? extends MercuryMessage> getMessageClass();
	
	/**
	 * Consumes data from the response
	 * @param buffer source buffer for reading the response
	 * @param len number of bytes to consume from this response
	 * @return number of bytes consumed
	 */
	public int consume(byte[] buffer, int len);

	/**
	 * Returns the message
	 * 
	 * Returns the message after it has been fully received
	 * @return fully populated message object
	 */
	public MercuryMessage getMessage();
}
