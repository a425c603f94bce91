package ch.cec.ircontrol.commands;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ch.cec.ircontrol.util.XmlUtils;

/**
 * Generic value response for any standard Bluesound command response.
 * Use getValue( “type” ) to see what type of value could be retrieved.
 * Use getValue( “result” ) to see the content of the result.
 * 
 * 
 *
 */
public class ValueResponse extends BluesoundCommand {
	public ValueResponse(String commandName) {
		super(commandName);
	}

	@Override
	public Document parse(InputStream input) {
		Document doc = super.parse(input);

		final NodeList nl = doc.getChildNodes();

		// Only a single top-level node is recorded, under both its own name and the generic "type"
		// and "result" keys.
		if(nl.getLength() == 1) {
			final Node n = nl.item(0);
			this.elements.put(n.getNodeName(), XmlUtils.getText(n));

			this.elements.put("type", n.getNodeName());
			this.elements.put("result", XmlUtils.getText(n));
		}

		return doc;
	}
}
