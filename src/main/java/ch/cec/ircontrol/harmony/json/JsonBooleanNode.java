/*
 * Leaf node that takes one boolean token from the reader, inside the superclass constructor's
 * readContents call.
 */
package ch.cec.ircontrol.harmony.json;

import android.util.JsonReader;

import java.io.IOException;

public class JsonBooleanNode extends JsonNode {
	
	private boolean value;

	public JsonBooleanNode(JsonReader reader) {
		super(reader);
	}
	
	@Override
	protected void readContents(JsonReader reader) throws IOException {
		value = reader.nextBoolean();
	}

}
