// Stand-in for the outside event library wc.utils.event, which no registry serves: the event type only.
package wc.utils.event;

/**
 * Base type of the events queued on the {@link WCEventThread}.
 */
public interface WCEvent { }
