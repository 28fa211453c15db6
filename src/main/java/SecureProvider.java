/*
 * Named bundle of key and trust materials, each map keyed by material name.
 */
import java.util.Map;

public interface SecureProvider {
    public String getName();
    public Map<String, KeyManagerProvider> getKeyMaterials();
    public Map<String, TrustMaterialProvider> getTrustMaterials();
}
