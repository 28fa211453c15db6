/**
 * A basic HandlerFactory interface which can be implemented by methods of Handler Factories
 * To aggregate all the handlers in one concrete Factory implementation
 * This Interface can be implemented to provide an object which performs the Factory Pattern
 * for new {@code MessageHandler} object.
 */
public interface HandlerFactory {

	/**
	 * Creates a {@code MessageHandler} for the provided {@code type}
	 * @param type type of message to create a handler for
	 * @return the new message handler
	 */
	MessageHandler createHandler(String type);

}
