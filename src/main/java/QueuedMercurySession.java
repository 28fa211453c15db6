/*
 * Client-side session that drains a blocking queue of pending messages on one thread. Each message
 * is written as its type text, data chunks and a final chunk, then the paired response is read,
 * parsed by a handler, passed to the message's listener and queued as an event. The loop ends when
 * a message requests close, the queue stays empty for the poll timeout, an I/O error occurs or the
 * thread is interrupted, and closeReason records which. finish then hands a close state and the
 * messages still queued to the CloseNotifier.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import wc.utils.event.WCEventThread;

public class QueuedMercurySession extends MercurySession implements SessionHandle {

	/**
	 * If no message arrives within this many milliseconds, execute returns and the close reason
	 * stays at timeout.
	 */
	private static final int pollTimeoutMillis = 500;

	/**
	 * Default shutdown condition, which never reports ready, until setReadiness replaces it.
	 */
	private static final class NeverClosedCondition implements ReadinessCheck {

		@Override
		public boolean isReady() {
			return false;
		}
	}

	private final static String loggerName = "MercuryServerSession";

	private final BlockingDeque<PendingMessage> pendingMessages = new LinkedBlockingDeque<>();
	private final ReentrantLock stateLock = new ReentrantLock();

	private volatile boolean closeRequested = false;
	/**
	 * Set by markStopped and read by isRunning; volatile so other threads see the change without
	 * the lock.
	 */
	private volatile boolean stopped = false;
	private ReadinessCheck shutdownCondition = new NeverClosedCondition();
	private CloseNotifier closeNotifier;
	
	/**
	 * Starts as timeout, so an empty-queue return from execute needs no assignment.
	 */
	private CloseState closeReason =  CloseState.closedByTimeout();
	
	/**
	 * Volatile so other threads can see which message is in flight; it stays set after execute
	 * returns.
	 */
	private volatile PendingMessage currentMessage;

	public QueuedMercurySession(InputStream in, OutputStream out, HandlerFactory handler) {
		super(in, out, handler);
	}

	@Override
	public void send(PendingMessage message) {
		// The deque is unbounded, so offer always succeeds; it appends at the tail and poll takes
		// from the head, so messages go out in send order.
		this.pendingMessages.offer(message);
	}

	@Override
	public void start() {
		closeRequested = false;
	}
	
	@Override
	public boolean isRunning() {
		return !this.stopped;
	}
	
	public void markStopped() {
		this.stopped = true; // no need for this to be in the state lock
	}

	@Override
	public void setReadiness(ReadinessCheck check) {

		// The lock makes setReadiness and getReadiness see one consistent shutdownCondition across
		// threads.
		stateLock.lock();

		try {
			this.shutdownCondition = check;
		} finally {
			stateLock.unlock();
		}
	}

	@Override
	public ReadinessCheck getReadiness() {

		stateLock.lock();
		try {
			return shutdownCondition;
		} finally {
			stateLock.unlock();
		}
	}

	@Override
	public void execute() throws IOException {

		try {
			boolean finalMessageReceived = false;

			while (!closeRequested && !finalMessageReceived) {

				PendingMessage pending = pendingMessages.poll(pollTimeoutMillis, TimeUnit.MILLISECONDS);
				
				if (pending == null) {
					// closeReason is left unchanged, which is the timeout state unless an earlier
					// run set another reason.
					return;// Time out closing.
				}
				
				currentMessage = pending;
				
				// Send message to server.
				try {

					sendText(pending.getType());
					int read;
					// Reads until the message returns zero or less; e.g. reads of 4, 4, 2 and 0
					// send three chunks and then the final chunk.
					do {
						read = pending.read(buffer, 0);
						if (read > 0) {
							sendChunk(buffer, read);
						}

					} while (read > 0);
					sendFinalChunk();

					// Read the paired response on the same thread.
					String responseType = readText();
					if (responseType == null)
						throw new EOFException("Server closed the connection before the response");
					MessageHandler handler;
					// A handler set on the message takes precedence over one the factory builds
					// from the response type.
					if (pending.getHandler() != null) {
						handler = pending.getHandler();
					} else {
						handler = this.sessionHandler.createHandler(responseType);
					}
					// receiveChunk returns -1 at end of stream and 0 at end of message; e.g.
					// chunks of 8, 3 and 0 call consume with 8, 3 and 0, then stop.
					do {
						read = receiveChunk();
						if (read == -1)
							throw new EOFException("Server closed the connection during the response");
						handler.consume(this.buffer, read);
					} while (read > 0);

					if (pending.getListener() != null) {
						pending.getListener().responseReceived(handler.getMessage());
					}
					// Session will close on next iteration if it has been requested to be close.
					if (pending.isCloseRequested()) {
						// Ends the while loop after this exchange; the event below is still queued
						// first.
						finalMessageReceived = true;
						closeReason = CloseState.closedByMessage(pending);
					}

					WCEventThread.getInstance().queueEvent(new MessageTransferedEvent(this, pending, handler.getMessage()));

				} catch (IOException e) {

					// The listener hears about the failure before the exception propagates, and
					// closeReason keeps it for the caller's finish call.
					if (pending.getListener() != null) {
						pending.getListener().communicationError(e);
					}
					closeReason = CloseState.closedByIoError(e);
					throw e; // Throw and handle at top level.
				}
			}
		} catch (InterruptedException e) {
			if (LoggerFacade.getLogger().isErrorEnabled()) {
				LoggerFacade.getLogger().error(loggerName, "execute", "Wait for message to send interrupted!" + e);
			}
			// This reason is typed UNKNOWN, so isFailure counts an interrupted wait as a failure.
			closeReason = CloseState.closedWithReason("The session was interrupted while waiting for a message.");
			// Restores the interrupt flag that the poll cleared, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void setListener(CloseNotifier listener) {
		this.closeNotifier = listener;
	}

	@Override
	public void finish(CloseState closeState) {

		// Without a notifier, the messages still queued are not reported anywhere.
		if (closeNotifier != null) {
			// Snapshot of messages never taken from the queue; the in-flight message was removed
			// by poll and is not included.
			List<PendingMessage> outstanding = this.pendingMessages.stream().collect(Collectors.toList());
			closeNotifier.notifyClosed(closeState, outstanding);
		}
	}

	@Override
	public String toString() {
		return "MercuryServerSession{" + "sessionId=" + sessionId + '}';
	}
	
	public CloseState getCloseReason() {
		return closeReason;
	}
	
	public PendingMessage getCurrentMessage() {
		return currentMessage;
	}
}
