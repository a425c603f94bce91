/*
 * Sends a Delete request for an entry id and stores the reply's deleted text as a value.
 */
package ch.cec.ircontrol.commands;

import java.io.InputStream;

import org.w3c.dom.Document;

import ch.cec.ircontrol.util.XmlUtils;

/**
 * Deletes the entry with the given id.
 *
 */
public class Delete extends BluesoundCommand {
	public Delete(int id) {
		super("Delete");
		this.addParameter("id", Integer.toString(id));
	}

	@Override
	protected Document parse(InputStream inputStream) {
		final Document doc = super.parse(inputStream);

		// Storing it in elements makes getValue("deleted") return it. If reading throws, the key
		// stays unset.
		try {
			final String deleted = XmlUtils.getChildText(doc, "deleted");
			this.elements.put("deleted", deleted);
		} catch(final Exception e) {
			// Ignored, if not available
		}

		return doc;
	}
}
