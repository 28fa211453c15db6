import java.io.IOException;

public interface SessionTask extends MercurySession2 {

    public abstract void execute() throws IOException;

}
