/*
 * Static helpers that render an exception's stack trace as text and classify a CloseState as a
 * failure by its type.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

public final class CloseStateUtils {
	
	private CloseStateUtils() {
		// Helper intended to be invoked statically.
	}
	
	public static String toStackTrace(final Exception e) {
		// The trace is written into an in-memory buffer; the catch exists because closing the
		// stream declares IOException, and it falls back to the one-line toString.
		try (ByteArrayOutputStream os = new ByteArrayOutputStream(); PrintStream ps = new PrintStream(os)) {
			e.printStackTrace(ps);
			return os.toString();
		} catch (IOException unrelated) {
			return e.toString();
		}
	}
	
	public static boolean isFailure(CloseState closeState) {
		CloseState.CloseType closeType = closeState.getType();
		// A null closeState throws NullPointerException on the line above.
		List<CloseState.CloseType> failureCases = Arrays.asList(CloseState.CloseType.IO_EXCEPTION, CloseState.CloseType.UNCAUGHT_EXCEPTION, CloseState.CloseType.UNKNOWN);
		return  failureCases.contains(closeType);
	}
	
}
