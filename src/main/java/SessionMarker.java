/**
 * Declares no methods, so implementing it only marks a type.
 */
public interface SessionMarker {
	
	/*
	 *  No common methods between ServerMercurySession and QueuedMercurySession; this is the common
	 *  parent used by the session events.
	 */
}
