/**
 * Event that exposes the session it relates to, typed as T.
 */
public interface HasSession<T> extends MercuryEvent {

	T getSession();
}
