package ch.cec.ircontrol.event;

import android.content.Intent;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.homewidget.RemoteViewService;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * Dispatches Events to all registered global {@link EventListener}s.
 */
public class EventDispatcher {

	/**
	 * Shared across the whole process; every access to the list holds its monitor.
	 */
	private static final ArrayList<EventListener> listeners = new ArrayList<EventListener>();
	/**
	 * Not synchronized, so a disable from another thread may not take effect at once in a dispatch
	 * already running.
	 */
	private static boolean enabled = true;
	
	/**
	 * Enables all Event dispatching
	 */
	public static void enable()
	{
		enabled = true;
	}
	
	/**
	 * Disables all Event dispatching
	 */
	public static void disable()
	{
		enabled = false;
	}
	
	/**
	 * This method is used to dispatch Events to the framework - i.e. for updating Remote Views.
	 */
	public static void fireSystemEvent( int eventType, String data )
	{
		// Only types 1 and 2 build an intent; any other type returns without starting the service.
		Intent systemIntent;
		
		// 1: page change
		if ( 1 == eventType )
		{
			Log.logDebug( "Fire SystemEvent EVENTTYPE_PAGECHANGE " + data, LogCategory.EVENT );

			// update views for target page
			systemIntent = new Intent(IRControlApplication.getInstance().getApplicationContext(), RemoteViewService.class);
			systemIntent.setAction("UPDATE_PAGE");
			systemIntent.putExtra("PageFile", data);	
		}
		// 2: notification delete
		else if ( 2 == eventType )
		{
			// A non-numeric value would make Integer.parseInt throw, so such input is silently
			// dropped.
			if ( StringUtils.isNumeric( data ) )
			{
				Log.logDebug( "Fire SystemEvent EVENTTYPE_NOTIFICATIONDELETE " + data, LogCategory.EVENT );

				systemIntent = new Intent(IRControlApplication.getInstance().getApplicationContext(), RemoteViewService.class);
				systemIntent.setAction("REMOVE_NOTIFICATION");
				systemIntent.putExtra("appWidgetId", Integer.parseInt( data ) );	
			}
			else
				return;
		}
		else
			return;
		
		IRControlApplication.getInstance().startService(systemIntent);	
	}
	
	/**
	 * Fires the given Event
	 * @param event The {@link Event} to be fired
	 */
	public static void fire( final Event event )
	{
		dispatch( event, false );
	}

	/**
	 * Dispatches the given Event
	 * @param event The {@link Event} to be dispatched
	 * @param silentLog true to disable Debug outputs
	 */
	public static void dispatch( final Event event, boolean silentLog )
	{
		// While disabled, events are dropped and not queued for later.
		if ( !enabled ) return;
		
		if ( !silentLog ) Log.logDebug( "fireEvent " + event.getSender() + ": " + event.getProperty() + "=" + event.getValue(),
			   	LogCategory.EVENT );

		// Receivers compare the property with equals, so a null property would throw inside each
		// listener.
		if ( event.getProperty() == null )
		{
			Log.logError( "Null Property not allowed in Event!", LogCategory.CONFIGURATION );
			return;
		}
		
		long start = new Date().getTime();
		
		EventListener[] localCopy;
		// Takes a snapshot so that listeners may add or remove listeners during onEvent without a
		// ConcurrentModificationException, and so that the lock is not held while listener code
		// runs.
		synchronized( listeners )
		{
			localCopy = listeners.toArray( new EventListener[listeners.size()] );
		}
		
		for ( EventListener listener : localCopy )
		{
			// One failing listener is logged and does not stop delivery to the listeners after it.
			try {
				listener.onEvent( event );
			} catch ( Exception e ) {
				Log.logErrorWithCause( "Error while dispatching global Event", LogCategory.CORE, e );	
			}
		}
		
		long end = new Date().getTime();
	
		if ( !silentLog ) Log.logDebug( "fireEvent " + event.getSender() + ": " + event.getProperty() + " tooks " + (end-start) + " MilliSecs", LogCategory.EVENT );
		
	}
	
	/**
	 * Adds a global {@link EventListener} (Subscriber)
	 * @param listener The {@link EventListener} to be added
	 */
	public static void addListener( EventListener listener )
	{
		synchronized( listeners )
		{
			listeners.add( listener );
		}
	}
	
	/**
	 * Removes an global {@link EventListener } (Subscriber)
	 * @param listener The {@link EventListener} to be removed.
	 */
	public static void removeListener( EventListener listener )
	{
		synchronized( listeners )
		{
			listeners.remove( listener );
		}
	}

}
