/*
 * Reports the phone's built-in infrared emitter as a gateway the discovery framework can offer. On
 * start it asks the platform consumer IR service whether an emitter exists. If one does, it
 * announces one device tagged with the IRBlasterGateway class, and supports and createDevice then
 * let the framework turn that announcement into a gateway instance.
 */
package ch.cec.ircontrol.irblaster;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.discovery.DiscoveredDevice;
import ch.cec.ircontrol.discovery.DiscoveryService;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

public class IRBlasterBroadcastService extends DiscoveryService {

	public IRBlasterBroadcastService() {
	}

	@Override
	protected void start() {
		Log.logDebug("Start IRBlaster Broadcast Service", LogCategory.GATEWAYCOMM);
		// getSystemService returns null where the feature is absent, hence the null check before
		// hasIrEmitter.
		ConsumerIrManager mCIR = (ConsumerIrManager)IRControlApplication.getInstance().getSystemService(Context.CONSUMER_IR_SERVICE) ;
		if(mCIR != null && mCIR.hasIrEmitter()){
			// The device carries no address data, since all three arguments are null; only its
			// device class identifies it.
			DiscoveredDevice device = new DiscoveredDevice(null, null, null);
			device.setDeviceClass(IRBlasterGateway.class);
			notifyDevice(device);
		}
	}
	
	@Override
	public void stop() {
	}

	@Override
	public boolean supports(Class<? extends Gateway> deviceClass) {
		// Exact class match, so subclasses of IRBlasterGateway are not supported.
		return IRBlasterGateway.class.equals(deviceClass);
	}

	@Override
	public Gateway createDevice(DiscoveredDevice device) {
		// The discovered device is ignored; each call returns a fresh gateway with default
		// settings.
		IRBlasterGateway irGate = new IRBlasterGateway();
		return irGate;
	}

}
