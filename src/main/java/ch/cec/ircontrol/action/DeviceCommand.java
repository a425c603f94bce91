/*
 * Shared accessors for actions that send a named command to a named device.
 */
package ch.cec.ircontrol.action;

public interface DeviceCommand {

	public void setDevice(String name);

	public String getDevice();

	public String getCommand();
}
