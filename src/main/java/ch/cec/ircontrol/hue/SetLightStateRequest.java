/*
 * Sends a state change for a light or group to the Hue bridge. getData turns the HueCommand into
 * the JSON body, scaling percentages and converting a hex colour into Hue's hue, saturation and
 * brightness. getPath picks the light's "/state" or the group's "/action" URL, and processResponse
 * passes on or off to the device once the bridge accepts.
 */
package ch.cec.ircontrol.hue;

import android.graphics.Color;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.gateway.Operation.HttpMethod;
import ch.cec.ircontrol.harmony.json.JsonObjectHolder;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.JsonObject;

public class SetLightStateRequest extends HueRequest {
    private HueCommand lightState;
    public SetLightStateRequest(HueGateway gw, HueDevice2 device, HueCommand lightState) {
        super(gw, device);
        this.lightState = lightState;
    }

    @Override
    public void processResponse(JsonObjectHolder response) {
        super.processResponse(response);
        if (this.getError() == null) {
            // Only an error-free request passes the power state to the device, and states other
            // than on or off pass nothing.
            if (PowerState.on.equals(lightState.getState())) {
                getDevice().sendState("on", this);
            } else if (PowerState.off.equals(lightState.getState())) {
                getDevice().sendState("off", this);
            }
        }
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.PUT;
    }

    @Override
    public String getPath() {
        HueDevice2 device = getDevice();
        if (device instanceof HueLight) {
            return "/api/" + getGateway().getUsername() + "/lights/" + ((HueLight) device).getId() + "/state";
        }
        if (device instanceof HueGroup) {
            return "/api/" + getGateway().getUsername() + "/groups/" + ((HueGroup) device).getId() + "/action";
        }
        return "unknown";
    }

    @Override
    public String getData() {
        JsonObject json = new JsonObject();
        // A command that is neither on nor off leaves "on" out of the body.
        if (PowerState.on.equals(lightState.getState())) {
            json.putBoolean("on", true);
        } else if (PowerState.off.equals(lightState.getState())) {
            json.putBoolean("on", false);
        }
        // Hue, saturation, brightness and colour are sent for every state except off.
        if (!PowerState.off.equals(lightState.getState())) {
            if (lightState.getHue() != null) {
                json.putInt("hue", (int) lightState.getHue());
            }
            if (lightState.getSaturation() != null) {
                int sat = lightState.getSaturation();
                // Maps a percent to the bridge scale with integer division: 50 gives 12700/100 =
                // 127, 0 or less gives 1, and above 100 gives 254.
                if (sat <= 0) sat = 1;
                else if (sat > 100) sat = 254;
                else sat = (sat * 254) / 100;
                json.putInt("sat", sat);
            }
            if (lightState.getBrightness() != null) {
                int bri = lightState.getBrightness();
                if (bri <= 0) bri = 1;
                else if (bri > 100) bri = 254;
                else bri = (bri * 254) / 100;
                json.putInt("bri", bri);
            }
            String hexColor = lightState.getColor();
            // The colour values are written after the explicit hue, saturation and brightness. For
            // example, "#00FF00" gives HSV 120, 1, 1, and so hue 21845, sat 254 and bri 254.
            if (hexColor != null && hexColor.length() > 0) {
                // hex color code
                int colorVal = Color.parseColor(hexColor);
                float[] hsv = new float[3];
                Color.colorToHSV(colorVal, hsv);
                // hsv0 = 0..360, hsv1,hsv2 = 0..1
                // b = 1..254; s = 0..254; h(color) = 0-65535
                json.putInt("hue", (int) (hsv[0] * 65535 / 360));
                json.putInt("sat", (int) (hsv[1] * 254));
                json.putInt("bri", (int) (hsv[2] * 254));

                // These events fire while the body is being built, before the bridge answers: once
                // for the device and, for a group, once for each member light.
                EventDispatcher.fire(new Event(getDevice().getGatewayId(), "color", hexColor));
                if (getDevice() instanceof HueGroup) {
                    HueLight[] lights = ((HueGroup) getDevice()).getLights();
                    for (HueDevice2 l: lights) {
                        EventDispatcher.fire(new Event(l.getGatewayId(), "color", hexColor));
                    }
                }
            }
        }
        Log.logDebug("Set Hue Light State on " + this.getDevice().getGatewayId() + " - " + json.toAttributes(), LogCategory.ACTION);
        return json.toJson();
    }

    public HueCommand getLightState() {
        return lightState;
    }

}
