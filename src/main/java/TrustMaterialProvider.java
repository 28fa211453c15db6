/*
 * Source of trust managers that SSLContextBuilder passes to SSLContext.init.
 */
import javax.net.ssl.TrustManager;

public interface TrustMaterialProvider {
    public abstract TrustManager[] getTrustManagers();
}
