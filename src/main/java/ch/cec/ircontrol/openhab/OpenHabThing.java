/*
 * One openHAB thing parsed from a JSON object. It keeps the status from the "statusInfo" object,
 * the label, the UID and one ItemInfo per entry of the "channels" array. The gateway keys things
 * by UID, sorts them by label and builds commands from their channels.
 */
package ch.cec.ircontrol.openhab;

import java.util.ArrayList;

import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;

public class OpenHabThing{
	
	private ArrayList<ItemInfo> channels = new ArrayList<ItemInfo>();
	private String status;
	private String label;
	private String uid;
	
	public OpenHabThing(JsonObjectNode node){
		status = node.getObjectByName("statusInfo").getAttribute("status");
		label = node.getAttribute("label");
		uid = node.getAttribute("UID");
		for(JsonNode channel : node.getArrayByName("channels").getChildren()){
			// Each channel entry must be a JSON object, or the cast throws.
			channels.add(new ItemInfo((JsonObjectNode)channel));
		}
	}
	
	public String getLabel(){
		return label;
	}

	public void merge(OpenHabThing thing) {
	}
	
	public String getStatus(){
		return status;
	}
	
	public String getUid(){
		return uid;
	}
	
	/**
	 * Returns a new array, so changing it does not alter the thing's channel list.
	 */
	public ItemInfo[] getChannels() {
		return channels.toArray(new ItemInfo[channels.size()]);
	}
	
	@Override
	public String toString() {
		return getLabel();
	}

}
