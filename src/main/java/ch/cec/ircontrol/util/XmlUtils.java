package ch.cec.ircontrol.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;

/**
 * Read helpers for the DOM trees of the app's own XML files (pages, gateways, devices, macros) and
 * of the XML answers of devices (UPnP, Bluesound...).
 * <br/>
 * A named value of a node is the attribute of that name if the node has one, otherwise the text
 * of its first child element of that name. The app writes most values as child elements
 * (&lt;port&gt;80&lt;/port&gt;), some as attributes (&lt;Gateway type="..."&gt;), and device
 * answers use both, so every value getter reads both forms.
 * <br/>
 * Element names are compared without their namespace prefix, so "Envelope" finds
 * &lt;s:Envelope&gt;; the comparison is case sensitive.
 */
public class XmlUtils {

	// ---------------------------------------------------------------
	// child elements
	// ---------------------------------------------------------------

	/**
	 * The first child element with this name, or null. For a Document the only child element is
	 * the root element. Children are walked by sibling links: page parts are read from several
	 * threads at once, and a child node list keeps a cursor shared by its whole document.
	 */
	public static Node getChild(Node node, String name) {
		if (node == null)
			return null;
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Only element nodes count; text, comment and white space nodes between elements are
			// skipped.
			if (child.getNodeType() == Node.ELEMENT_NODE && matches(child, name))
				return child;
		}
		return null;
	}

	/**
	 * All child elements with this name, in document order; all child elements when name is
	 * null. Never null: an empty array for a null node.
	 */
	public static Node[] getChildren(Node node, String name) {
		ArrayList<Node> result = new ArrayList<Node>();
		if (node != null) {
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE && (name == null || matches(child, name)))
					result.add(child);
			}
		}
		return result.toArray(new Node[result.size()]);
	}

	/**
	 * Like getChild, but a missing child is an error.
	 *
	 * @throws IllegalArgumentException if the node has no child element with this name
	 */
	public static Node requireChild(Node node, String name) {
		Node child = getChild(node, name);
		if (child == null)
			throw new IllegalArgumentException("Element " + name + " missing in " + (node == null ? null : node.getNodeName()));
		return child;
	}

	/**
	 * findChild, findNode, getChildNode and getChildElement are plain aliases of getChild with the
	 * same rules.
	 */
	public static Node findChild(Node node, String name) {
		return getChild(node, name);
	}

	public static Node findNode(Node node, String name) {
		return getChild(node, name);
	}

	public static Node getChildNode(Node node, String name) {
		return getChild(node, name);
	}

	public static Node getChildElement(Node node, String name) {
		return getChild(node, name);
	}

	/**
	 * The four array getters below are aliases of getChildren and never return null.
	 */
	public static Node[] getChildNodes(Node node, String name) {
		return getChildren(node, name);
	}

	public static Node[] findChildren(Node node, String name) {
		return getChildren(node, name);
	}

	public static Node[] findNodes(Node node, String name) {
		return getChildren(node, name);
	}

	public static Node[] getElements(Node node, String name) {
		return getChildren(node, name);
	}

	// ---------------------------------------------------------------
	// texts and named values
	// ---------------------------------------------------------------

	/**
	 * The text content of the node, or null for a null node.
	 */
	public static String getText(Node node) {
		if (node == null)
			return null;
		// For a Document node getTextContent is null, so getText(document) returns null, as for a
		// null node.
		return node.getTextContent();
	}

	/**
	 * The named value as getText gives it, but an empty string if there is none.
	 */
	public static String getString(Node node, String name) {
		String value = getText(node, name);
		// A missing value and an empty one both give "".
		return value == null ? "" : value;
	}

	/**
	 * The named value: the attribute of that name, else the text of the first child element of
	 * that name; null if there is neither.
	 */
	public static String getText(Node node, String name) {
		if (node == null)
			return null;
		// hasAttribute is checked first because getAttribute returns "" for a missing attribute,
		// which would hide a child element of that name. When both exist, the attribute wins.
		if (node instanceof Element && ((Element) node).hasAttribute(name))
			return ((Element) node).getAttribute(name);
		Node child = getChild(node, name);
		if (child != null)
			return child.getTextContent();
		return null;
	}

	/**
	 * getAttribute and getAttributeValue also read a child element; the getters down to
	 * readElementText are all aliases of getText.
	 */
	public static String getAttribute(Node node, String name) {
		return getText(node, name);
	}

	public static String getAttributeValue(Node node, String name) {
		return getText(node, name);
	}

	/**
	 * An optional value: empty when it is not there (a tap action's trigger is written only when
	 * it isn't empty).
	 */
	public static String getOptionalAttribute(Node node, String name) {
		return getString(node, name);
	}

	public static String getChildText(Node node, String name) {
		return getText(node, name);
	}

	public static String getChildValue(Node node, String name) {
		return getText(node, name);
	}

	public static String getValue(Node node, String name) {
		return getText(node, name);
	}

	public static String getElement(Node node, String name) {
		return getText(node, name);
	}

	public static String getElementText(Node node, String name) {
		return getText(node, name);
	}

	public static String readString(Node node, String name) {
		return getText(node, name);
	}

	public static String readElementText(Node node, String name) {
		return getText(node, name);
	}

	/**
	 * True when the named value is there and can be read as the given type: any text for
	 * String, a whole number for Integer, "true" or "false" for Boolean.
	 */
	public static boolean hasValue(Node node, String name, Class<?> type) {
		String value = getText(node, name);
		if (value == null)
			return false;
		// The value is trimmed before the Integer check, so " 80 " counts; for String any value,
		// even "", is accepted.
		if (Integer.class.equals(type))
			return StringUtils.isInteger(value.trim());
		if (Boolean.class.equals(type))
			return "true".equalsIgnoreCase(value.trim()) || "false".equalsIgnoreCase(value.trim());
		return true;
	}

	/**
	 * All has* methods below are aliases of hasValue, so hasChild also succeeds on an attribute of
	 * that name.
	 */
	public static boolean hasAttribute(Node node, String name, Class<?> type) {
		return hasValue(node, name, type);
	}

	public static boolean hasChild(Node node, String name, Class<?> type) {
		return hasValue(node, name, type);
	}

	public static boolean hasChildOfClass(Node node, String name, Class<?> type) {
		return hasValue(node, name, type);
	}

	public static boolean hasElement(Node node, String name, Class<?> type) {
		return hasValue(node, name, type);
	}

	public static boolean hasNode(Node node, String name, Class<?> type) {
		return hasValue(node, name, type);
	}

	public static boolean hasValueOf(Node node, String name, Class<?> type) {
		return hasValue(node, name, type);
	}

	// ---------------------------------------------------------------
	// numbers and flags
	// ---------------------------------------------------------------

	/**
	 * The named value as int.
	 *
	 * @throws NumberFormatException if the value is missing or no whole number
	 */
	public static int getInt(Node node, String name) {
		String value = getText(node, name);
		if (value == null)
			throw new NumberFormatException("No value " + name);
		return Integer.parseInt(value.trim());
	}

	/**
	 * The named value as int, or the default if it is missing or no whole number.
	 */
	public static int getInt(Node node, String name, int defaultValue) {
		// getString returns "" for a missing value, which fails isInteger and gives the default;
		// "12abc" gives the default too.
		String value = getString(node, name);
		if (value == null || !StringUtils.isInteger(value.trim()))
			return defaultValue;
		return Integer.parseInt(value.trim());
	}

	/**
	 * The named value as Integer, null if it is missing.
	 *
	 * @throws NumberFormatException if the value is no whole number
	 */
	public static Integer getInteger(Node node, String name) {
		String value = getText(node, name);
		if (value == null)
			return null;
		// Integer.valueOf throws NumberFormatException for text that is present but no whole
		// number.
		return Integer.valueOf(value.trim());
	}

	public static int getIntValue(Node node, String name) {
		return getInt(node, name);
	}

	public static int getIntAttribute(Node node, String name) {
		return getInt(node, name);
	}

	public static int getIntAttribute(Node node, String name, int defaultValue) {
		return getInt(node, name, defaultValue);
	}

	public static int getIntOr(Node node, String name, int defaultValue) {
		return getInt(node, name, defaultValue);
	}

	public static int getIntOrDefault(Node node, String name, int defaultValue) {
		return getInt(node, name, defaultValue);
	}

	public static int getChildInt(Node node, String name, int defaultValue) {
		return getInt(node, name, defaultValue);
	}

	/**
	 * This overload returns an int with a default, while getChildValue(Node, String) returns the
	 * text.
	 */
	public static int getChildValue(Node node, String name, int defaultValue) {
		return getInt(node, name, defaultValue);
	}

	public static Integer getIntegerAttribute(Node node, String name) {
		return getInteger(node, name);
	}

	/**
	 * True only if the named value is "true" (any case).
	 */
	public static boolean getBoolean(Node node, String name) {
		String value = getText(node, name);
		// Any other value, e.g. "1" or "yes", gives false.
		return value != null && "true".equalsIgnoreCase(value.trim());
	}

	public static boolean getBooleanAttribute(Node node, String name) {
		return getBoolean(node, name);
	}

	/**
	 * Compares the element name without a namespace prefix ("s:Body" matches "Body").
	 */
	private static boolean matches(Node element, String name) {
		// getLocalName is null for elements from a parser that is not namespace aware; then the
		// qualified name is used and its prefix is cut off below.
		String nodeName = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
		int colon = nodeName.indexOf(':');
		if (colon >= 0)
			nodeName = nodeName.substring(colon + 1);
		return nodeName.equals(name);
	}
}
