package ch.cec.ircontrol.event;

/**
 * The EventListener is the central interface for receiving {@link Event}s.
 */
public interface EventListener {

	/**
	 * Called by the dispatching thread; EventDispatcher logs and swallows exceptions thrown here.
	 */
	public void onEvent( Event event );
	
}
