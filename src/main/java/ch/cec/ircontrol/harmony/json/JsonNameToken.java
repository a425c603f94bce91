/*
 * Reads one object member: its key and, when the value is a string, number or boolean, that value
 * too. Objects, arrays and nulls are not consumed, so the caller's next read meets them and can
 * give this token's key to the node it builds.
 */
package ch.cec.ircontrol.harmony.json;

import android.util.JsonReader;
import android.util.JsonToken;

import ch.cec.ircontrol.util.StringUtils;

import java.io.IOException;

public class JsonNameToken extends JsonNode {
	
	private String name;
	private String stringValue;
	/**
	 * At most one of the three value fields gets set; all stay null when the value is an object,
	 * array or null.
	 */
	private Integer intValue;
	private Boolean booleanValue;

	public JsonNameToken(JsonReader reader) {
		super(reader);
	}

	public String getName() {
		return name;
	}

	@Override
	protected void readContents(JsonReader reader) throws IOException {
		name = reader.nextName();
		
		JsonToken peek = reader.peek();
		if (JsonToken.STRING.equals(peek)) {
			stringValue = reader.nextString();
		} else if (JsonToken.NUMBER.equals(peek)) {
			// numbers that are not plain integers are kept as strings
			String nextString = reader.nextString();
			if (StringUtils.isInteger(nextString)){
				intValue = Integer.parseInt(nextString);
			} else {
				stringValue = nextString;
			}
		}
		else if (JsonToken.BOOLEAN.equals(peek)) {
			booleanValue = reader.nextBoolean();
		}
	}


	public String getStringValue() {
		return stringValue;
	}

	public Boolean getBooleanValue() {
		return booleanValue;
	}

	public Integer getIntValue() {
		return intValue;
	}
	
}
