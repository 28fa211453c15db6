/*
 * Process-wide map from provider name to SecureProvider, guarded by one lock so registration and
 * lookup can happen from any thread. A DefaultTlsRegistry is registered when the class loads,
 * before any lookup can run.
 */
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class SecureProviderRegistry {
    
    private final static Map<String, SecureProvider> providers = new HashMap<String, SecureProvider>();
    private final static ReentrantLock lock = new ReentrantLock();
    
    static {
        registerProvider(new DefaultTlsRegistry());
    }
    
    public static void registerProvider(SecureProvider provider) {
        lock.lock();
        try {
            // Registering a name that already exists replaces the earlier provider.
            providers.put(provider.getName(), provider);        
        } finally {
            lock.unlock();
        }
    }
    
    public static SecureProvider getProvider(String providerName) throws SecureProviderNotFoundException {
        lock.lock();
        try {
            // Check and read happen under the lock, so a concurrent unregister cannot remove the
            // entry in between.
            if (!providers.containsKey(providerName))
                throw new SecureProviderNotFoundException("No Mercury Secure Provider: " + providerName);

            return providers.get(providerName);
        } finally {
            lock.unlock();
        }
    }
    
    public static void unregisterProvider(String providerName) {
        lock.lock();
        try {
            // Unknown names are ignored.
            if (providers.containsKey(providerName))
                providers.remove(providerName);
        } finally {
            lock.unlock();
        }
    }
    
    private SecureProviderRegistry() {
        
    }
}
