/**
 * Signals that a named key or trust material is absent.
 */
public class MaterialNotFoundException extends Exception {
    public MaterialNotFoundException() {}

    public MaterialNotFoundException(String message) {
        super(message);
    }
    
}
