/*
 * Setters for a device's response receiver, timing, enablement and event-driven state, plus a
 * readiness query.
 */
package ch.cec.ircontrol.device;

import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.log.Receiver;

public interface DeviceSettings {
	void setResponse(Receiver receiver);
	void setTimeout(int timeout);
	void setEnabled(boolean bEnabled);
	void setState(Event event, Receiver receiver);
	void setPollInterval(int nValue);
	boolean isReady();
	
}
