/*
 * Base for ContentDirectory entries: it holds the id attribute of a DIDL-Lite element, and the
 * no-argument constructor leaves it null.
 */
package ch.cec.ircontrol.upnp;

import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public abstract class MediaObject {
	private String id;

	public MediaObject() {
	}
	
	public MediaObject(Node node) {
		id = XmlUtils.getAttribute(node, "id");
	}

	public String getId() {
		return id;
	}
}
