package ch.cec.ircontrol.discovery;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import java.util.HashMap;

/**
 * Registry for global services
 *
 */
public class ServiceRegistry {

	private static ServiceRegistry instance=null;

	private HashMap<Class<? extends DiscoveryService>,DiscoveryService> services = new HashMap<Class<? extends DiscoveryService>,DiscoveryService>();
	
	private ServiceRegistry() {
	}
	
	/**
	 * Lazy creation is unsynchronized, so calls racing from several threads could create two
	 * registries.
	 */
	public static ServiceRegistry getInstance() {
		if (instance == null) {
			instance = new ServiceRegistry();
		}
		return instance;
	}


	/**
	 * Returns a Service of the requested type. The service is created if it does not exist yet
	 * @param clazz Type of service
	 * @return Service of requested Type
	 */
	public synchronized <T extends DiscoveryService> T getService(Class<T> clazz) {
		try {
			DiscoveryService ser = services.get(clazz);
			if (ser == null) {
				ser = clazz.newInstance();
				services.put(clazz, ser);
			}
			return (T)ser;
		} catch (Exception e) {
			Log.logError("Error while creating " + clazz.getSimpleName(), LogCategory.CORE);
			return null;
		}
	}


	/**
	 * Releases the registry
	 */
	public void release() {
	}
	
	/**
	 * Clear all Registered Services
	 */
	public void clearServices() {
		// Only drops the references; services that are running are not stopped.
		services.clear();
	}
    
}
