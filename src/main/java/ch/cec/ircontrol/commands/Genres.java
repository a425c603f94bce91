/*
 * Sends a Genres request and collects the text of each genre element under genres into a list,
 * returned as an array.
 */
package ch.cec.ircontrol.commands;

import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ch.cec.ircontrol.util.XmlUtils;

/**
 * Retrieve the genres on the device.
 * 
 *
 */
public class Genres extends BluesoundCommand {
	private ArrayList<String> genres = new ArrayList<String>();

	public Genres() {
		super("Genres");
	}

	@Override
	protected Document parse(InputStream inputStream) {
		final Document doc = super.parse(inputStream);

		// There is no try/catch here, so an exception from XmlUtils leaves parse and reaches the
		// caller of get().
		for(final Node genre : XmlUtils.getChildNodes(XmlUtils.getChildNode(doc, "genres"), "genre"))
			genres.add(XmlUtils.getText(genre));

		return doc;
	}

	public String[] getGenres() {
		return genres.toArray(new String[genres.size()]);
	}
}
