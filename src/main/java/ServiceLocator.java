/**
 * get always returns null, so callers never receive a Service.
 */
public final class ServiceLocator {
    public static Service get() {
        return null;
    }
}
