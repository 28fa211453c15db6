/*
 * Callback that receives a session's close state and the messages still queued when it closed.
 */
import java.util.List;

public interface CloseNotifier {

	void notifyClosed(CloseState closeState, List<PendingMessage> pendingMessages);
}
