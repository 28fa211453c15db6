/*
 * Builds a TLS SSLContext from key and trust materials looked up by name in providers held by
 * SecureProviderRegistry. Each with call replaces the chosen material and returns the builder for
 * chaining. A missing provider or material name throws instead. build passes null for any material
 * not chosen and for the random source, letting SSLContext.init fall back to its defaults.
 */
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public final class SSLContextBuilder {
    
    public static SSLContextBuilder create() {
        return new SSLContextBuilder();
    }
    
    private KeyManagerProvider keyMaterial;
    private TrustMaterialProvider trustMaterial;
    
    private SSLContextBuilder() {
        keyMaterial = null;
        trustMaterial = null;
    }
    
    /**
     * Shorthand for the provider registered under the name "Default".
     */
    public SSLContextBuilder withKeyMaterial(String name) throws SecureProviderNotFoundException, MaterialNotFoundException {
        return withKeyMaterialFrom(name, "Default");
    }

    public SSLContextBuilder withKeyMaterialFrom(String name, String providerName) throws SecureProviderNotFoundException, MaterialNotFoundException {
        SecureProvider provider = SecureProviderRegistry.getProvider(providerName);
        // Checked first so an unknown name throws MaterialNotFoundException instead of storing
        // null.
        if (provider.getKeyMaterials().containsKey(name)) {
            keyMaterial = provider.getKeyMaterials().get(name);
            return this;
        }

        throw new MaterialNotFoundException("Unable to find Key Material Provider with name: " + name);
    }
    
    public SSLContextBuilder withTrustMaterial(String name) throws SecureProviderNotFoundException, MaterialNotFoundException {
        return withTrustMaterialFrom(name, "Default");
    }
    
    public SSLContextBuilder withTrustMaterialFrom(String name, String providerName) throws SecureProviderNotFoundException, MaterialNotFoundException {
        SecureProvider provider = SecureProviderRegistry.getProvider(providerName);
        if (provider.getTrustMaterials().containsKey(name)) {
            trustMaterial = provider.getTrustMaterials().get(name);
            return this;
        }

        throw new MaterialNotFoundException("Unable to find Trust Material Provider with name: " + name);
    }

    public SSLContext build() throws NoSuchAlgorithmException, KeyManagementException {
        // A fresh context on each call, so later with calls leave contexts already built
        // unchanged.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(
            keyMaterial != null ? keyMaterial.getKeyManagers() : null, 
            trustMaterial != null ? trustMaterial.getTrustManagers() : null, 
            null
        );
        return context;
    }

}
