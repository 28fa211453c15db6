import wc.utils.event.WCEvent;

/**
 * Base type of the mercury events.
 */
public interface MercuryEvent extends WCEvent { }
