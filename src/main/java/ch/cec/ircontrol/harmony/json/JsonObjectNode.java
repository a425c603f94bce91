/*
 * Represents a JSON object: primitive members go into a string attribute map, while nested objects
 * and arrays become children looked up by name. readToken reads each key through JsonNameToken,
 * storing integers as decimal text and booleans as "true" or "false"; keys with other values, and
 * non-key tokens, go to the base reader. The node's own name is the key it sat under or, lacking
 * one, its "name" attribute.
 */
package ch.cec.ircontrol.harmony.json;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.HashMap;

public class JsonObjectNode extends JsonNode {
	
	private String name;
	/**
	 * Created lazily because it is first filled during the superclass constructor; an initializer
	 * here would run afterwards and clear it.
	 */
	private HashMap<String, String> attributes;

	public JsonObjectNode(JsonReader reader, JsonNameToken pendingName) {
		super(reader);
		if (pendingName != null) {
			// Under a key literally called "name", as in {"name": {...}}, the node stays unnamed.
			if ("name".equals(pendingName.getName())) {
				return;
			} else {
				name = pendingName.getName();
			}
		}
		else {
			// Objects inside arrays or at top level, e.g. {"name":"TV"}, take their name from this
			// attribute.
			name = getAttributeMap().get("name");
		}
	}

	private void putAttribute(String key, String value) {
		getAttributeMap().put(key, value);
	}

	private HashMap<String, String> getAttributeMap() {
		if (attributes == null) {
			attributes = new HashMap<String, String>();
		}
		return attributes;
	}
	
	public JsonObjectNode getObjectByName(String name) {
		for (JsonNode child : children) {
			if (child instanceof JsonObjectNode) {
				JsonObjectNode objectNode = (JsonObjectNode) child;
				if (objectNode.getName() != null && objectNode.getName().equals(name)) {
					return objectNode;
				}
			}
		}
		return null;	
	}
	
	public String getName() {
		return name;
	}

	public JsonArrayNode getArrayByName(String name) {
		for (JsonNode child : children) {
			if (child instanceof JsonArrayNode) {
				JsonArrayNode arrayNode = (JsonArrayNode) child;
				if (arrayNode.getName() != null && arrayNode.getName().equals(name)) {
					return arrayNode;
				}
			}
		}
		return null;
	}

	@Override
	protected void readToken(JsonReader reader) throws IOException {
		JsonToken peek = reader.peek();
		if (JsonToken.NAME.equals(peek)) {
			
			JsonNameToken nameToken = new JsonNameToken(reader);
			// Kept so that, when the value is an object or array, the base reader names the next
			// node with this key.
			pendingName = nameToken;
			String key = null;
			String value = null;
			if (nameToken.getStringValue() != null) {
				key = nameToken.getName();
				value = nameToken.getStringValue();
			}
			else if (nameToken.getIntValue() != null) {
				key = nameToken.getName();
				value = Integer.toString(nameToken.getIntValue());
			}
			else if (nameToken.getBooleanValue() != null) {
				key = nameToken.getName();
				value = nameToken.getBooleanValue() ? "true" : "false";
			}
			else {
				// skip others..
				return;
			}
			putAttribute(key, value);
		} else {
			super.readToken(reader);
		}
	}

	public String[] getAttributeNames() {
		getAttributeMap();
		return attributes.keySet().toArray(new String[attributes.size()]);
	}

	public String getAttribute(String key) {
		return getAttributeMap().get(key);
	}
}
