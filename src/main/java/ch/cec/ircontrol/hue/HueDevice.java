/*
 * Represents a Hue device known by a unique id and a display name, with one "setstate" command
 * attached. The unique id is reported as the type name, and the display name serves as the gateway
 * id through setGatewayId and getGatewayId. isReady always returns false.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.log.Receiver;

public class HueDevice extends HueDevice2 {
    // holds a hue device by its unique id and display name
    private String uniqueId2;
    private String displayName;

    public HueDevice(String uniqueId) {
        super();
        this.uniqueId2 = uniqueId;
        // Each instance gets its own command bound to itself at construction, so "setstate" exists
        // before any other setup.
        HueCommand cmd = new HueCommand(this);
        cmd.setCommandId("setstate");
        this.addCommand(cmd);
    }

    @Override
    public String getTypeName() {
        return uniqueId2;
    }

    @Override
    public void setTimeout(int timeoutSeconds) {
    }

    @Override
    public String getGatewayId() {
        return displayName;
    }

    @Override
    public void setState(Event event, Receiver receiver) {

    }

    @Override
    public void setResponse(Receiver receiver) {

    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    @Override
    public String getType() {
        return "HUE";
    }

    @Override
    public void setPollInterval(int sec) {

    }

    @Override
    public void setGatewayId(String id) {
        displayName = id;
    }

    @Override
    public boolean isReady() {
        return false;
    }
}
