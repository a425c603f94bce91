/*
 * Reads the current state of one light or group from the Hue bridge and turns it into a power
 * state and colour events. getPath picks the light or group URL. getAttribute reads a value from a
 * light's "state" object or a group's "action" object, and processResponse uses those values to
 * rebuild an RGB colour and fire it as an event. getResult reports getPowerState, and all readers
 * work on the stored response.
 */
package ch.cec.ircontrol.hue;

import android.graphics.Color;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.gateway.Operation.HttpMethod;
import ch.cec.ircontrol.harmony.json.JsonObjectHolder;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

public class GetLightStateRequest extends HueRequest {

    public GetLightStateRequest(HueGateway gw, HueDevice2 device) {
        super(gw, device);
    }

    /**
     * Returns null when there is no response, no top-level object, or the device is neither a
     * light nor a group. The "state" or "action" object must be present, because it is used
     * without a check.
     */
    @Override
    public String getAttribute(String name) {
        HueDevice2 device = this.getDevice();
        JsonObjectNode conf = null;
        if (device instanceof HueLight) {
            JsonObjectHolder resp = this.getResponse();
            if (resp!=null) {
                conf = resp.getObject();
                if (conf!=null) {
                    conf = conf.getObjectByName("state");
                    return conf.getAttribute(name);
                }
            }
        } else if (device instanceof HueGroup) {
            JsonObjectHolder resp = this.getResponse();
            if (resp!=null) {
                conf = resp.getObject();
                if (conf!=null) {
                    conf = conf.getObjectByName("action");
                    return conf.getAttribute(name);
                }
            }
        }
        return null;
    }

    @Override
    public void processResponse(JsonObjectHolder response) {
        super.processResponse(response);
        //{"type":"Room","lights":["4","7"],"name":"WLAN-Group","action":{"on":true,"bri":254,"hue":0,"sat":0,"effect":"none","xy":[0.3131,0.3289],"ct":500,"alert":"none","colormode":"xy"}}
        if (this.getError()==null) {
            // Only reached when the base class recorded no error.
            Log.logDebug("Hue device " + this.getDevice().getGatewayId() + " reachable=" + this.getAttribute("reachable") + " on=" + this.getAttribute("on") + " hue=" + this.getAttribute("hue") + " bri=" + this.getAttribute("bri"), LogCategory.GATEWAYCOMM);
            // Generate Events for hue state changes
            String hueStr = this.getAttribute("hue");
            String briStr = this.getAttribute("bri");
            String satStr = this.getAttribute("sat");
            // All three values must be present and non-empty, or no colour event is fired. They
            // must also be integers, since Integer.parseInt throws on anything else.
            if (hueStr!=null && briStr!=null && satStr!=null && hueStr.length()>0 && briStr.length()>0 && satStr.length()>0) {
                // convert back to rgb
                int hue = Integer.parseInt(hueStr);
                int bri = Integer.parseInt(briStr);
                int sat = Integer.parseInt(satStr);
                float hsv[] = new float[3];
                // Scales the bridge ranges to Android HSV: hue 0..65535 becomes 0..360 degrees,
                // and sat and bri 0..254 become 0..1. For example, hue 21845, sat 254 and bri 254
                // give 120 degrees, 1.0 and 1.0, which is pure green.
                hsv [0] = hue * 360.0f / 65535.0f;
                hsv [1] = sat / 254.0f;
                hsv [2] = bri / 254.0f;
                int hsvVal = Color.HSVToColor(hsv);

                int b = Color.blue(hsvVal);
                int r = Color.red(hsvVal);
                int g = Color.green(hsvVal);
                // Each channel becomes two hex digits by adding a leading "0" and keeping the last
                // two characters: 5 gives "05", and 255 gives "0ff", then "ff".
                String bc = "0"+Integer.toHexString(b);
                String blue = bc.substring(bc.length() - 2);
                String rc = "0"+Integer.toHexString(r);
                String red = rc.substring(rc.length() - 2);
                String gc = "0"+Integer.toHexString(g);
                String green = gc.substring(gc.length() - 2);
                // The colour is only announced while the device reports on; for a group, the same
                // colour is also fired for each member light.
                if ("true".equals(this.getAttribute("on"))) {
                    EventDispatcher.fire(new Event(this.getDevice().getGatewayId(), "color", "#" + red + green + blue));
                    if (this.getDevice() instanceof HueGroup) {
                        HueLight[] lights = ((HueGroup) this.getDevice()).getLights();
                        for (HueDevice2 l : lights) {
                            EventDispatcher.fire(new Event(l.getGatewayId(), "color", "#" + red + green + blue));
                        }
                    }
                }
            }
        }
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getPath() {
        HueDevice2 device = getDevice();
        if (device instanceof HueLight) {
            return "/api/" + getGateway().getUsername() + "/lights/" + ((HueLight) device).getId();
        }
        if (device instanceof HueGroup) {
            return "/api/" + getGateway().getUsername() + "/groups/" + ((HueGroup) device).getId();
        }
        return "unknown";
    }

    @Override
    public String getData() {
        return null;
    }

    @Override
    public Object getResult() {
        return getPowerState();
    }

    /**
     * For a light, an unreachable light gives not_set; otherwise "on" decides between on and off.
     * For a group only all_on counts, so a group with some lights on reports off. Returns null
     * without a response or for other device types.
     */
    public PowerState getPowerState() {
        JsonObjectHolder resp = this.getResponse();
        if (resp!=null) {
            JsonObjectNode result = resp.getObject();
            if (result!=null && getDevice() instanceof HueLight) {
                JsonObjectNode state = result.getObjectByName("state");
                String onVal = state.getAttribute("on");
                String reachable = state.getAttribute("reachable");
                if ("true".equals(reachable)) {
                    if ("true".equals(onVal)) return PowerState.on;
                    return PowerState.off;
                }
                return PowerState.not_set;
            } else if (result!=null && getDevice() instanceof HueGroup) {
                JsonObjectNode state = result.getObjectByName("state");
                String all_on = state.getAttribute("all_on");
                String any_on = state.getAttribute("any_on");
                if ("true".equals(all_on)) return PowerState.on;
                return PowerState.off;
            }
        }
        return null;
    }
}
