import java.util.List;

public interface CloseNotifier {

	void notifyClosed(CloseState closeType, List<PendingMessage> pendingMessages);
}
