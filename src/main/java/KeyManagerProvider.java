import javax.net.ssl.KeyManager;

/**
 * Source of key material. SecureProvider implementations expose these in a map keyed by name.
 */
public interface KeyManagerProvider {
	
	/**
	 * Returns the key managers assigned by this provider.
	 * @return key managers array
	 */
	public KeyManager[] getKeyManagers();
}
