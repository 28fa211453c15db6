/*
 * Supplies one shared X509TrustManager whose check methods return without throwing, so no
 * certificate chain is rejected on either the client or the server side.
 */
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TrustAllMaterialProvider implements TrustMaterialProvider {
    
    private final static X509TrustManager trustAllManager = new X509TrustManager() {

        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        public void checkClientTrusted(X509Certificate[] certs, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType) {
        }
    };

    public TrustAllMaterialProvider() {
    }

    /**
     * A new one-element array on each call, wrapping the same manager instance.
     */
    public TrustManager[] getTrustManagers() {
        return new TrustManager[]{trustAllManager};
    }
}
