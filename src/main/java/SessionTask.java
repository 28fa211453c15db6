/*
 * A session task whose execute may throw IOException.
 */
import java.io.IOException;

public interface SessionTask extends SessionMarker {

    public abstract void execute() throws IOException;

}
