/*
 * Leaf node holding one string token, read during the superclass constructor, so value must keep
 * no initializer.
 */
package ch.cec.ircontrol.harmony.json;

import android.util.JsonReader;

import java.io.IOException;

public class JsonStringNode extends JsonNode {
	
	private String value;

	public JsonStringNode(JsonReader reader) {
		super(reader);
	}

	public String getValue() {
		return value;
	}

	@Override
	protected void readContents(JsonReader reader) throws IOException {
		value = reader.nextString();
	}

}
