/**
 * The sessions call read repeatedly with offset 0 and stop at the first result of 0 or less, so
 * returning 0 ends the content.
 */
public interface MercuryMessage {

	/**
	 * Reads bytes from the message
	 * 
	 * Reads bytes from the message and stores them into {@code buffer} starting at {@code offset}
	 * @param buffer destination buffer to store the bytes
	 * @param offset position in the buffer to begin storing from
	 * @return number of bytes read from the message
	 */
	public int read(byte[] buffer, int offset);
	
	/**
	 * Identifies the type of this message to the receiving party.  This value must not be null!
	 * @return type
	 */
	public String getType();
	
	/**
	 * Returns a textual representation of the message.
	 * @return message
	 */
	public String getContent();
	
	/**
	 * Identifies if the closing of the logical message which this message belongs to has been requested
	 * @return true if closing is requested
	 */
	public boolean isCloseRequested();
}
