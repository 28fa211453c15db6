/*
 * SecureProvider named "Default" that offers no key material and one trust material provider under
 * the key "TrustAll". Both maps are handed out as read-only views, so callers cannot add entries.
 */
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DefaultTlsRegistry implements SecureProvider {

	public static final String defaultName = "Default"; 
	
	private final Map<String, KeyManagerProvider> keyManagerProviders = new HashMap<>();
	private final Map<String, TrustMaterialProvider> trustManagerProviders = new HashMap<>();
	
	public DefaultTlsRegistry() {
		// This is the only entry added, so the key-manager map stays empty.
		this.trustManagerProviders.put("TrustAll", new TrustAllMaterialProvider());
	}
	
	@Override
	public String getName() {
		return defaultName;
	}

	@Override
	public Map<String, KeyManagerProvider> getKeyMaterials() {
		return Collections.unmodifiableMap(keyManagerProviders);
	}

	@Override
	public Map<String, TrustMaterialProvider> getTrustMaterials() {
		return Collections.unmodifiableMap(trustManagerProviders);
	}

}
