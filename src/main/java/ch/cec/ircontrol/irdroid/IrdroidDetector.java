/*
 * Scans the devices listed by the system UsbManager each time start runs, and logs each device's
 * vendor and product id. For every device whose ids equal IrDroidGateway.VENDOR_ID and PRODUCT_ID,
 * it reports a DiscoveredDevice tagged with the IrDroidGateway class. supports and createDevice
 * tie this service to IrDroidGateway alone, and stop has nothing to release.
 */
package ch.cec.ircontrol.irdroid;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.discovery.DiscoveredDevice;
import ch.cec.ircontrol.discovery.DiscoveryService;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

/**
 * Irdroid discovery service
 * 
 * Checks the available USB devices and makes the device available to IRControl.
 * 
 */
public class IrdroidDetector extends DiscoveryService {

	@Override
	protected void start() {
		Log.logDebug("Start IRDroid Broadcast Service",LogCategory.GATEWAYCOMM);
        UsbManager usbManager = (UsbManager) IRControlApplication.getInstance().getSystemService(Context.USB_SERVICE);
		// Without a USB service, nothing is scanned or reported.
		if (usbManager != null) {
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		Iterator<?> deviceIterator = deviceList.values().iterator();
		UsbDevice device;

		while(deviceIterator.hasNext()) {
			device = (UsbDevice) deviceIterator.next();
			  Log.logDebug("USB Device: Vendor="+device.getVendorId()+" ProductId="+device.getProductId(),LogCategory.GATEWAYCOMM);
			if(device.getVendorId() == IrDroidGateway.VENDOR_ID && device.getProductId() == IrDroidGateway.PRODUCT_ID) {
				// The discovered entry is built with three null arguments, so only its device
				// class identifies it.
				DiscoveredDevice discovered=new DiscoveredDevice(null, null, null);
				discovered.setDeviceClass(IrDroidGateway.class);
				notifyDevice(discovered);
		  	}
		}
		}
	}

	@Override
	public void stop() {
		
	}

	@Override
	public boolean supports(Class<? extends Gateway> clazz) {
		return IrDroidGateway.class.equals(clazz);
	}

	@Override
	public Gateway createDevice(DiscoveredDevice device) {
		// A fresh gateway is returned no matter which discovered device is passed.
		return new IrDroidGateway();
	}

}
