/*
 * Holds a JSON array's elements as children, read by the inherited loop, and the key the array
 * appeared under.
 */
package ch.cec.ircontrol.harmony.json;

import android.util.JsonReader;

public class JsonArrayNode extends JsonNode {
	
	private String name;

	public JsonArrayNode(JsonReader reader, JsonNameToken pendingName) {
		super(reader);
		if (pendingName != null) {
			if ("name".equals(pendingName.getName())) {
				return;
			} else {
				name = pendingName.getName();
			}
		}
	}

	public String getName() {
		return name;
	}

}
