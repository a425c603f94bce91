/*
 * Parses a whole document and returns its first child as the top-level object, or null otherwise.
 */
package ch.cec.ircontrol.harmony.json;

import android.util.JsonReader;

public class JsonObjectHolder extends JsonNode {

	public JsonObjectHolder(JsonReader reader) {
		super(reader);
	}

	public JsonObjectNode getObject() {
		JsonNode node = getChild(0);
		if (node instanceof JsonObjectNode){
			return (JsonObjectNode)node;
		}
		return null;
	}
}
