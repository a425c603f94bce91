/*
 * Reads a bulb's state with an HTTP GET on its device path and interprets the JSON response that
 * the PowerRequest base holds. formatName converts the colour of the first child object into hue
 * on a 0..65535 scale and saturation and brightness on a 0..254 scale. getParamValue returns one
 * raw attribute of that child, and getModel maps its "on" attribute to a PowerState. All three
 * return null while no response is held.
 */
package ch.cec.ircontrol.devices;

import android.graphics.Color;

import ch.cec.ircontrol.gateway.Operation;
import ch.cec.ircontrol.gateway.RestGateway;
import ch.cec.ircontrol.hue.PowerState;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObjectHolder;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;

public class BulbStateRequest extends PowerRequest {

	public BulbStateRequest(RestGateway restGateway) {
		super(restGateway);
	}

	@Override
	public String formatName(String key) {
		// -1 means "not derived"; the key checks at the end return null for any value still
		// negative, for example when the mode is neither hsv nor rgb.
		int hue = -1;
		int bri = -1;
		int sat = -1;
		
		JsonObjectHolder holder=getResponse();
		if (holder!=null){
			// Only the first child of the response object is read; any further children are
			// ignored.
			JsonNode node=holder.getObject().getChild(0);
			if (node!=null && node instanceof JsonObjectNode){
				JsonObjectNode objnode=(JsonObjectNode)node;
				String colorMode=objnode.getAttribute("mode");
				String colorStr=objnode.getAttribute("color");
				// scale to hue 0..65535 and saturation/brightness 0..254
				if ("hsv".equals(colorMode) && colorStr!=null){
					// The hsv colour is "hue;sat;bri" in degrees and percent; any other part count
					// leaves all three at -1.
					String[] parts=colorStr.split("[;]");
					if (parts!=null && parts.length==3){
						// Multiplying before dividing keeps integer precision, e.g. "180;50;100"
						// gives hue 65536*180/360 = 32768, sat 254*50/100 = 127, bri 254.
						hue= 65536 * Integer.parseInt(parts[0]) / 360;
						sat= 254 * Integer.parseInt(parts[1])/100;
						bri= 254 * Integer.parseInt(parts[2])/100;
					}
				}else if ("rgb".equals(colorMode)){
					// rgb colours are hex without '#'; colorToHSV yields hue 0..360 and
					// saturation/value 0..1, so "FF0000" gives hue 0, sat 254, bri 254.
					int color = Color.parseColor("#"+colorStr); 
					float hsv[] = new float[3];
					Color.colorToHSV(color, hsv);
					hue=(int) ((float)65536*hsv[0]/360f);
					sat = (int) (254f * hsv[1]);
					bri = (int) (254f * hsv[2]);
				}
			}
		}
		if ("bri".equals(key) && bri >= 0)
			return Integer.toString(bri);
		else if ("sat".equals(key) && sat >= 0)
			return Integer.toString(sat);
		else if ("hue".equals(key) && hue >= 0)
			return Integer.toString(hue);
		else
			return null;
	}

	@Override
	public Operation.HttpMethod getMethod() {
		return Operation.HttpMethod.GET;
	}

	@Override
	public String getPath() {
		return "/api/v1/device/";
	}

	public String getParamValue(String key) {
		JsonObjectHolder holder = getResponse();
		if (holder != null) {
			JsonNode node = holder.getObject().getChild(0);
			if (node != null && node instanceof JsonObjectNode) {
				JsonObjectNode objnode = (JsonObjectNode) node;
				
				return objnode.getAttribute(key);
			}
		}
		return null;
	}

	@Override
	public String getData() {
		return null;
	}

	@Override
	public Object getModel() {
		JsonObjectHolder holder = getResponse();
		if (holder != null) {
			JsonNode node = holder.getObject().getChild(0);
			if (node != null && node instanceof JsonObjectNode) {
				JsonObjectNode objnode = (JsonObjectNode) node;
				// "on" is compared as text, so any value other than "true" or "false", including a
				// missing one, gives not_set.
				if ("true".equals(objnode.getAttribute("on")))
					return (PowerState.on);
				if ("false".equals(objnode.getAttribute("on")))
					return (PowerState.off);
				else
					return (PowerState.not_set);
			}
		}
		return null;
	}

}
