/**
 * Thrown by the registry when no provider has the requested name.
 */
public class SecureProviderNotFoundException extends Exception {
    public SecureProviderNotFoundException() {}

    public SecureProviderNotFoundException(String message) {
        super(message);
    }
}
