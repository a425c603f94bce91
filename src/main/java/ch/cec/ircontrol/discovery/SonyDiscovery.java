/*
 * Detects by reflection whether a Sony IR manager is available on the device; when the factory
 * returns an instance, a placeholder device with no address is reported. Any failure, such as a
 * missing class, is only logged at debug level.
 */
package ch.cec.ircontrol.discovery;

import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.SonyIrGateway;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import java.lang.reflect.Method;

public class SonyDiscovery extends DiscoveryService{


	@Override
	public void start() {
		Object irManager;
		try {
			Class<?> factory = Class.forName("com.sony.remotecontrol.ir.IrManagerFactory");
			
			Method method;
	
			
			method = factory.getDeclaredMethod("getNewInstance");
			irManager = method.invoke(null);
			if(irManager!=null){
				DiscoveredDevice device = new DiscoveredDevice(null, null, null);
				device.setDeviceClass(SonyIrGateway.class);
				notifyDevice(device);
			}

		} catch (Exception e) {
			Log.logDebug("Not a Sony device. IRManagerFactory could not been installed.", LogCategory.GATEWAYCOMM);
		}
	}

	@Override
	public boolean supports(Class<? extends Gateway> gatewayType) {
		return SonyIrGateway.class.equals(gatewayType);
	}

	@Override
	public Gateway createDevice(DiscoveredDevice device) {
		// The gateway needs no address, so the discovered device is not read.
		return new SonyIrGateway();
	}

	@Override
	public void stop() {
	}

}
