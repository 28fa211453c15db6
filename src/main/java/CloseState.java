/*
 * Immutable record of why a session ended: a CloseType, a readable message, and optionally the
 * exception and the pending message involved. The constructor is private, so instances come from
 * the static factories, and each factory fixes the type and which optionals are filled.
 * QueuedMercurySession stores one as its close reason, and CloseStateUtils.isFailure classifies it
 * by type.
 */
import java.io.IOException;
import java.util.Optional;

public class CloseState {
	
	/**
	 * isFailure treats CLOSE_MESSAGE and TIMEOUT as normal ends and the other three as failures.
	 */
	public enum CloseType { CLOSE_MESSAGE, TIMEOUT, IO_EXCEPTION, UNCAUGHT_EXCEPTION, UNKNOWN }

	private final String message;
	private final CloseType type;
	/**
	 * The Optional fields are never null; factories wrap nullable arguments with ofNullable, so a
	 * null argument becomes empty.
	 */
	private final Optional<Exception> exception;
	private final Optional<PendingMessage> triggerMessage;
	
	private CloseState(String message, CloseType type, Optional<Exception> exception, Optional<PendingMessage> triggerMessage) {
		super();
		this.message = message;
		this.type = type;
		this.exception = exception;
		this.triggerMessage = triggerMessage;
	}
	
	public static CloseState closedByMessage(PendingMessage triggerMessage) {
		return new CloseState(
				"Session was closed as expected due to a message.",
				CloseType.CLOSE_MESSAGE,
				Optional.empty(),
				Optional.ofNullable(triggerMessage)
				);
	}
	
	public static CloseState closedByTimeout() {
		return new CloseState(
				"Session was closed because the polling timeout on the queue was reached. No specific message dictated the session to shut down.", 
				CloseType.TIMEOUT,
				Optional.empty(),
				Optional.empty()
				);
	}
	
	public static CloseState closedByIoError(IOException exception) {
		return new CloseState(
				"Session was closed due to an IO Exception.",
				CloseType.IO_EXCEPTION,
				Optional.ofNullable(exception),
				Optional.empty()
				);
	}
	
	public static CloseState closedByUncaughtException(Exception exception, PendingMessage triggerMessage) {
		return new CloseState(
				"Session was closed by an uncaught exception.",
				CloseType.UNCAUGHT_EXCEPTION,
				Optional.ofNullable(exception),
				Optional.ofNullable(triggerMessage)
				);
	}
	
	public static CloseState closedUnknown() {
		// Delegates to closedWithReason with a fixed text, so both factories produce type UNKNOWN.
		return closedWithReason("The session was closed due to an unknown reason.");
	}
	
	/**
	 * Any free-text close, such as the interrupted wait in QueuedMercurySession, is typed UNKNOWN
	 * and so counts as a failure.
	 */
	public static CloseState closedWithReason(String reason) {
		return new CloseState(
				reason,
				CloseType.UNKNOWN,
				Optional.empty(),
				Optional.empty()
				);
	}

	public String getMessage() {
		return message;
	}
	
	public CloseType getType() {
		return type;
	}

	public Optional<Exception> getException() {
		return exception;
	}

	public Optional<PendingMessage> getTriggerMessage() {
		return triggerMessage;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// <Type Name>
		// <Message>
		
		// Message Type: <>
		// Message Content: <>
		
		// Exception: <>
		
		sb.append(type.name()).append('\n');
		
		sb.append(message).append('\n');
		
		// The trigger lines are written only when a message was recorded, which is the case only
		// for CLOSE_MESSAGE and UNCAUGHT_EXCEPTION states.
		if (triggerMessage.isPresent()) {
			sb.append("Message Type: ").append(triggerMessage.get().getType()).append('\n');
			sb.append("Message Content: ").append(triggerMessage.get().getContent()).append('\n');
		}
		
		if (exception.isPresent()) {
			// Appends the full multi-line stack trace, not just the exception text.
			sb.append("Exception: ").append(CloseStateUtils.toStackTrace(exception.get())).append('\n');
		}
		
		return sb.toString();
	}

}
