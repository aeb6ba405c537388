/**
 * A memberless interface; ServiceLocator.get is typed to return it.
 */
public interface Service {
}
