package ch.cec.ircontrol.discovery;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

/**
 * Base Class for all Broadcast Discovery Services
 */
public abstract class DiscoveryService {
	
	Receiver listener;
	private boolean running = false;
	private final Object lock = new Object();
	
	private String getTag() {
		Class<? extends DiscoveryService> clazz = this.getClass();
		if (StringUtils.isEmpty(clazz.getSimpleName())) {
			// Anonymous subclasses have an empty simple name, so the parent class name is used for
			// logging.
			clazz = (Class<? extends DiscoveryService>) clazz.getSuperclass();
		}
		return clazz.getSimpleName();
	}
	
	/**
	 * Start of the Discovery 
	 */
	protected abstract void start();
	
	public void setListener(Receiver listener) {
		this.listener = listener;
	}
	
	public abstract boolean supports(Class<? extends Gateway> deviceClass);
	
	public abstract Gateway createDevice(DiscoveredDevice device);
	
	/**
	 * Stop of the Discovery
	 */
	public abstract void stop();
		
	/**
	 * True, when the Discovery does not send any Broadcast
	 */
	public boolean isPassive() {		
		return false;
	}
	
	/**
	 * Clear Listener
	 */
	public void clearListener() {
		listener = null;
	}
	
	private ThreadPool.DedicatedThread observerThread;
	
	/**
	 * Starts the Broadcast and Creates a Broadcast Observer Thread
	 */
	public final void startDiscovery() {
		// Only the first call launches; later calls return while running is still true.
		synchronized(lock) {
			if (running) return;
			running = true;
		}
		launch();		
	}
	
	/**
	 * Notify a found Device
	 * @param device
	 */
	public void notifyDevice(DiscoveredDevice device) {
		if (listener != null) {
			listener.receive(device);
		}
		
	}
		
	/**
	 * Waits for a previous observer to end, starts the discovery and stops it after at most 60 seconds
	 */
	public final void launch() {		
		// Stops the previous observer and waits in 50 ms steps until it clears observerThread; an
		// interrupted sleep just causes another wait.
		if (observerThread != null) {
			running = false;
			boolean success = false;
			try {
				observerThread.interrupt();
				success = true;
			} catch (Exception x) {
				
			}
			while (!success || observerThread != null) {
				if (!success) {
					success = true;
					continue;
				}
				try {
					Thread.sleep(50);
					success = true;
				} catch (Exception e) {
					success = false;
				}
			}
		}
		synchronized(this) {
			running = true;
			start();
		}
		observerThread = ThreadPool.createDedicatedThread("Broadcast Service Observer " + getClass().getSimpleName());
		observerThread.runTask(new Runnable() {
			
			@Override
			public void run() {
				// 120 sleeps of 500 ms give the 60 second limit; clearing running ends the wait
				// early.
				for (int i = 0; running && i < 120; i++) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						
					}
					
				}
				shutDown();
				observerThread = null;
			}
		});
		Log.logDebug(getTag() + " started", LogCategory.NETWORK);
	}
	
	public final void shutDown() {
		synchronized(this) {
			// stop() is called only if the discovery is still running, so a second shutDown does
			// nothing.
			if (running) {
				stop();
			}
			running = false;
		}
		Log.logDebug(getTag() + " stopped", LogCategory.NETWORK);
	}
	
}
