/*
 * Refers to a page file by display name and path, with an internal flag. The values come either
 * from XML attributes or directly from the caller. Equality compares paths only, and toString
 * shows the name.
 */
package ch.cec.ircontrol.setup;

import org.w3c.dom.Node;

import ch.cec.ircontrol.util.XmlUtils;

public class PageFileRef {

	private String name;
	private String path;
	private String internalId;
	private boolean internal;

	public PageFileRef(String name, String path, boolean internal) {
		this.name = name;
		this.path = path;
		this.internal = internal;
	}

	public PageFileRef(Node xml) {
		name = XmlUtils.getAttribute(xml, "name");
		path = XmlUtils.getAttribute(xml, "path");
		internal = false;
		// The id is derived whenever the internal attribute is present, whether or not it says
		// "true". For example, path "int/home" gives "home".
		if (XmlUtils.hasAttribute(xml, "internal", String.class)) {
			internal = "true".equals(XmlUtils.getAttribute(xml, "internal"));

			if (path.startsWith("int/")) {
				internalId = path.substring(4);
			}
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setInternalId(String internalId) {
		this.internalId = internalId;
	}

	public boolean isInternal() {
		return internal;
	}

	public String getInternalId() {
		return internalId;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof PageFileRef) {
			return path.equals(((PageFileRef) object).getPath());
		}
		return super.equals(object);
	}

	@Override
	public String toString() {
		return name;
	}
}
