/*
 * Checks XmlUtils against small DOM trees: a value reads the same from an attribute or a child
 * element, and a missing value comes back empty or null depending on which reader asks. Each test
 * parses its own XML, so the tests share no state.
 */
package ch.cec.ircontrol.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Node;

public class XmlUtilsTest {

	/**
	 * Encodes the XML as UTF-8 bytes and returns the root element, the node that every XmlUtils
	 * call in these tests reads from.
	 */
	private static Node parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}

	/** The configuration files give values as child elements, device replies as attributes: both read alike. */
	@Test
	public void valuesComeFromAttributesOrChildElements() throws Exception {
		Node action = parse("<Action type=\"Page\"><file>Help.xml</file><delay>x</delay></Action>");
		assertEquals("Page", XmlUtils.getString(action, "type"));
		assertEquals("Help.xml", XmlUtils.getAttribute(action, "file"));
		// The null name is expected to take every child element, file and delay, but not the type
		// attribute, so the count is 2.
		assertEquals(2, XmlUtils.getChildren(action, null).length);
		assertTrue(XmlUtils.hasValue(action, "file", String.class));
		// delay holds x, which isn't an integer, so hasValue for Integer is expected to be false
		// and getInt to fall back to its default, 7.
		assertFalse(XmlUtils.hasValue(action, "delay", Integer.class));
		assertEquals(7, XmlUtils.getInt(action, "delay", 7));
	}

	/** A missing value: empty for getString and optional attributes (a tap action has no trigger), null otherwise. */
	@Test
	public void missingValuesAreEmptyOrNullAsTheirReadersExpect() throws Exception {
		Node action = parse("<Action type=\"Page\"/>");
		// The same missing lookup gives "" from getString and getOptionalAttribute, but null from
		// getText and getChild.
		assertEquals("", XmlUtils.getString(action, "id"));
		assertEquals("", XmlUtils.getOptionalAttribute(action, "trigger"));
		assertNull(XmlUtils.getText(action, "text"));
		assertFalse(XmlUtils.hasValue(action, "text", String.class));
		assertNull(XmlUtils.getChild(action, "Items"));
	}
}
