package ch.cec.ircontrol.upnp;

import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.discovery.DiscoveredDevice;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.gateway.InternalGateway;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.gateway.NetworkSettingsView;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.net.Broadcast;
import ch.cec.ircontrol.net.NetworkScanner;

import java.util.ArrayList;
import java.util.Arrays;

public class UpnpDiscovery extends NetworkGateway implements Receiver, InternalGateway {

	/**
	 * Null until initialize runs. Once it is non-null, the search counts as started and initialize
	 * does not send again.
	 */
	private ArrayList<UpnpDevice> devices = null;

	public UpnpDiscovery() {
		super("gw.UPnP", "239.255.255.250", 1900);
	}

	@Override
	public String getTypeName() {
		return "UPnP Gateway";
	}
	
	/**
	 * Adds the broadcastresult property, the same name as the event fired in receive, to the
	 * inherited properties.
	 */
	@Override
	public PropertyDescriptor[] getProperties() {
		ArrayList<PropertyDescriptor> result = new ArrayList<PropertyDescriptor>();
		result.addAll(Arrays.asList(super.getProperties()));
		PropertyDescriptor property = new PropertyDescriptor(PropertyDescriptor.SenderType.Gateway,
				getTypeName(), getGatewayId(), PropertyDescriptor.ValueType.Boolean, "broadcastresult");
		property.addValue("true");
		property.addValue("false");
		result.add(property);
		return result.toArray(new PropertyDescriptor[result.size()]);
	}

	@Override
	public synchronized void initialize() {
		if (devices != null) {
			// already done!
			return;
		}
		devices = new ArrayList<UpnpDevice>();

		StringBuilder sb = new StringBuilder();
		// MX 15 lets responders spread their replies over up to 15 seconds, and the request ends
		// with an empty line.
		sb.append("M-SEARCH * HTTP/1.1\r\n");
		sb.append("HOST: 239.255.255.250:1900\r\n");
		sb.append("ST: upnp:rootdevice\r\n");
		sb.append("Man: \"ssdp:discover\"\r\n");
		sb.append("MX: 15");
		sb.append("\r\n\r\n");
		String msg = sb.toString();

		new Broadcast(this).broadcastText(msg, resolveIp(), getPort());
	}
	
	@Override
	public void execute(Device2 device, Command command) {
	}

	/**
	 * @see ch.cec.ircontrol.log.Receiver#receive(java.lang.Object)
	 */
	@Override
	public void receive(Object o) {
		if (o instanceof DiscoveredDevice) {
			DiscoveredDevice dev = (DiscoveredDevice) o;
			// The UpnpDevice constructor fetches and parses the device description over HTTP, so
			// receive blocks until that finishes.
			UpnpDevice device = new UpnpDevice(dev.getDeviceId(),
					dev.getLocation(), NetworkScanner.getInstance()
							.lookupHostName(dev.getDeviceId()));
			// A device with no location header cannot be matched or described: it is not stored,
			// but its event still fires.
			String location = device.getHeader("location");
			// Duplicates are judged by the exact location string, so a response repeating a stored
			// location is not added again.
			UpnpDevice existing = location != null ? findByExactLocation(location) : null;
			if (existing == null && location != null) {
				Log.logInfo("UPnP Broadcast Respose from " + dev.getDeviceId() + " / " + device.getInfo("friendlyName"), LogCategory.NETWORK);
				devices.add(device);
				// reload the ARP table if the MAC of the address is unknown
				if (NetworkScanner.getInstance().getMacForIp(dev.getDeviceId()) == null) {
					NetworkScanner.getInstance().loadArpTable();
				}
			}
			
			// The event fires for new and repeated responses alike, and it carries the newly built
			// device rather than the stored one.
			Event event = new Event(getGatewayId(), "broadcastresult", dev.getDeviceId(), device);
			EventDispatcher.fire(event);
		}
	}

	/**
	 * Returns all devices having a certain service.
	 * 
	 * @param serviceId
	 *            the service id
	 * @return the UPnP devices containing a service with the service id
	 */
	public UpnpDevice[] getDevicesWithService(String serviceId) {
		ArrayList<UpnpDevice> result = new ArrayList<UpnpDevice>();
		for (UpnpDevice upnpDevice : devices) {
			if (upnpDevice.hasService(serviceId)) {
				result.add(upnpDevice);
			}
		}
		return result.toArray(new UpnpDevice[result.size()]);
	}

	/**
	 * Repeats the search sent by initialize without clearing the device list, so locations already
	 * known are still filtered out in receive.
	 */
	public void isActive() {
		// stop the running broadcast on this port and search again
		Broadcast.killBroadcast(getPort());
		StringBuilder sb = new StringBuilder();
		sb.append("M-SEARCH * HTTP/1.1\r\n");
		sb.append("HOST: 239.255.255.250:1900\r\n");
		sb.append("ST: upnp:rootdevice\r\n");
		sb.append("Man: \"ssdp:discover\"\r\n");
		sb.append("MX: 15");
		sb.append("\r\n\r\n");
		String msg = sb.toString();

		new Broadcast(this).broadcastText(msg, resolveIp(), getPort());
	}
	
	/**
	 * Returns the first device whose location contains the given text as a substring, or null.
	 * Unlike findByExactLocation, it accepts a null argument.
	 */
	public UpnpDevice findByLocation(String location) {
		if (location != null) {
			for (UpnpDevice device : devices) {	
				String devLoc = device.getHeader("location");
				if (devLoc != null && devLoc.contains(location)) {
					return device;
				}
			}
		}
		return null;
	}

	@Override
	public boolean isNetworkAvailable() {
		return true;
	}

	public UpnpDevice findByExactLocation(String location) {
		// Iterates an array copy of the list rather than the list itself.
		UpnpDevice[] deviceArray = devices.toArray(new UpnpDevice[devices.size()]);
		for (UpnpDevice upnpDevice : deviceArray) {
			if (location.equals(upnpDevice.getHeader("location"))) {
				return upnpDevice;
			}
		}
		return null;
	}

	public UpnpDevice[] getDevices() {
		return devices.toArray(new UpnpDevice[devices.size()]);
	}

	@Override
	public String getNetworkName() {
		return null;
	}

	/**
	 * Delegates to UpnpDevice.matches, so the filter is compared case-insensitively.
	 */
	public UpnpDevice[] searchDevices(String filter) {
		ArrayList<UpnpDevice> foundDevices = new ArrayList<UpnpDevice>();
		for (UpnpDevice device : devices) {
			if (device.matches(filter)) {
				foundDevices.add(device);
			}
		}
		return foundDevices.toArray(new UpnpDevice[foundDevices.size()]);
	}

	@Override
	public boolean hasWorkerThread() {
		return true;
	}

	@Override
	public int getIconResource() {
		return 0;
	}

	@Override
	public String getXmlType() {
		return "UPnP";
	}

	@Override
	public boolean canDiscover() {
		return false;
	}

	@Override
	public EditableItem getEditItem() {
		return new NetworkSettingsView(this);
	}

}
