/*
 * Carries one discovery result from a discovery service to its listener and back into
 * createDevice. In the discoveries here, deviceId holds the device IP, host its MAC address, and
 * source the raw answer, either a DnsService or the probe response bytes. Equality uses only
 * deviceId, host and deviceClass.
 */
package ch.cec.ircontrol.discovery;

import ch.cec.ircontrol.gateway.Gateway;

public class DiscoveredDevice {

	private String deviceId;
	private Class<? extends Gateway> deviceClass;
	private String host;
	private String serviceType;
	private String model;
	private String name;
	private String location;
	private Object source;

	public DiscoveredDevice(String deviceId, String host, String serviceType, Object source) {
		super();
		this.deviceId = deviceId;
		this.host = host;
		this.serviceType = serviceType;
		this.source = source;
	}

	/**
	 * In this form host and serviceType stay null until their setters are called.
	 */
	public DiscoveredDevice(String deviceId, String location, byte[] source) {
		super();
		this.deviceId = deviceId;
		this.location = location;
		this.source = source;
	}

	public String getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceClass(Class<? extends Gateway> deviceClass) {
		this.deviceClass = deviceClass;
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public String getHost() {
		return host;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
	
	public Class<? extends Gateway> getDeviceClass() {
		return deviceClass;
	}
	
	public void setModel(String model) {
		this.model = model;
	}
		
	public String getServiceType() {
		return serviceType;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns Location or null, if not available
	 */
	public String getLocation() {
		return location;
	}
	
	/**
	 * Additional information for connecting individual devices
	 */
	public Object getSource() {
		return source;
	}
	
	/**
	 * Friendly Name of Device
	 */
	public String getName() {
		return name;
	}
	
	@Override
	public boolean equals(Object m) {
		if (m instanceof DiscoveredDevice) {
			DiscoveredDevice device = (DiscoveredDevice)m;
			// A field is compared only when it is set on this object. So a device with a null host
			// equals any device with the same deviceId and class, though not always the other way
			// round.
			if (deviceId != null && !deviceId.equals(device.getDeviceId())) return false;
			if (host != null && !host.equals(device.getHost())) return false;
			if (deviceClass != null && !deviceClass.equals(device.getDeviceClass())) return false;
			return true;
		} else {
			// m is never this object here, so Object.equals returns false, including for null.
			return super.equals(m);
		}
	}
	
}
