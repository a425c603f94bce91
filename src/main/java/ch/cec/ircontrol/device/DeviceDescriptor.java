/*
 * Declares accessors for a device's dynamic properties, type name and gateway id.
 */
package ch.cec.ircontrol.device;

public interface DeviceDescriptor {
	public DynamicProperty[] getProperties2();
		public String getTypeName();
		public String getGatewayId();

}
