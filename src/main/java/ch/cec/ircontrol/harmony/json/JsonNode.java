/*
 * Turns an Android JsonReader stream into a node tree: each constructor calls readContents, which
 * loops readToken until the enclosing object, array or document runs out. Objects and arrays are
 * opened, filled by their child node's constructor, then closed here; a member key waits in
 * pendingName and names the next such node. Strings and booleans become leaf children, while
 * numbers and nulls at this level are skipped.
 */
package ch.cec.ircontrol.harmony.json;

import android.util.JsonReader;
import android.util.JsonToken;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

public class JsonNode {
	
	protected JsonNameToken pendingName;
	protected ArrayList<JsonNode> children = new ArrayList<JsonNode>();

	/**
	 * Subclass fields set by readContents must have no initializers, since those run after this
	 * call and would wipe the values. A truncated stream stops quietly; other errors are logged,
	 * leaving the node partly read.
	 */
	public JsonNode(JsonReader reader) {
		try {
			readContents(reader);
		} catch (EOFException ignore) {
		} catch (Exception ee) {
			Log.logError("Error while reading Json Response", LogCategory.CORE);
		}
	}

	public JsonNode getChild(int i) {
		if (i < children.size()) {
			return children.get(i);
		}
		return null;
	}

	protected void readContents(JsonReader reader) throws IOException {

		while (reader.hasNext() && !reader.peek().equals(JsonToken.END_DOCUMENT)) {
			readToken(reader);
		}
	}

	protected void readToken(JsonReader reader) throws IOException {
		JsonToken peek = reader.peek();

		if (JsonToken.BEGIN_OBJECT.equals(peek)) {
			reader.beginObject();
			JsonObjectNode objectNode = new JsonObjectNode(reader, pendingName);
			pendingName = null;
			children.add(objectNode);
			reader.endObject();
		} else if (JsonToken.END_OBJECT.equals(peek)) {
			return;
		} else if (JsonToken.BEGIN_ARRAY.equals(peek)) {
			reader.beginArray();
			JsonArrayNode arrayNode = new JsonArrayNode(reader, pendingName);
			pendingName = null;
			children.add(arrayNode);
			reader.endArray();
		} else if (JsonToken.END_ARRAY.equals(peek)) {
			return;
		} else if (JsonToken.NAME.equals(peek)) {
			pendingName = new JsonNameToken(reader);
		} else if (JsonToken.STRING.equals(peek)) {
			JsonStringNode stringNode = new JsonStringNode(reader);
			children.add(stringNode);
		} else if (JsonToken.BOOLEAN.equals(peek)) {
			JsonBooleanNode booleanNode = new JsonBooleanNode(reader);
			children.add(booleanNode);
		} else if (JsonToken.END_DOCUMENT.equals(peek)) {
			return;
		} else {
			reader.skipValue();
		}
	}

	public JsonNode[] getChildren() {
		return children.toArray(new JsonNode[children.size()]);
	}
}
