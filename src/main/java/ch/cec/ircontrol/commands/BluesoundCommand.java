package ch.cec.ircontrol.commands;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.net.HttpRequest;
import ch.cec.ircontrol.util.XmlUtils;

/**
 * The base class for any Bluesound command.
 * 
 *
 */
public abstract class BluesoundCommand extends HttpRequest {
	/**
	 * Reference to the XML document this command was parsed from (set after calling get())
	 */
	protected Document document;

	/**
	 * All the attributes that are in the XML document (filled after calling get())
	 */
	protected HashMap<String, String> attributes = new HashMap<>();

	/**
	 * All the elements that are in the XML document (filled after calling get())
	 */
	protected HashMap<String, String> elements = new HashMap<>();

	private boolean parsed = false;

	/**
	 * Constructor.
	 * 
	 * @param commandName
	 *            the command name
	 */
	public BluesoundCommand(String commandName) {
		super(null, commandName);
	}

	/**
	 * Override this to return a specific root tag
	 * 
	 * @return the name of the root tag
	 */
	protected String getRootTag() {
		return getCommandName();
	}

	/**
	 * Returns the value of the root attribute with the given attributeName
	 * 
	 * @return the attribute value
	 */
	public String getAttribute(String attributeName) {
		return this.attributes.get(attributeName);
	}

	/**
	 * Parses the given input stream.
	 * 
	 * @param input
	 *            input
	 * @return the parsed xml
	 */
	protected synchronized Document parse(InputStream input) {
		// All failures are logged rather than thrown, and the document field keeps its previous
		// value, null on a first call.
		try {
			// Parse the XML document from the input stream.
			final InputSource inputSource = new InputSource(new InputStreamReader(input, "UTF-8"));
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// Turning off external entities keeps the parser from fetching entities referenced
				// by the response. Parsers that reject these features still proceed.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch(ParserConfigurationException e) {
				// Feature not supported by this parser
			}
			final DocumentBuilder db = dbf.newDocumentBuilder();
			// Clears the thread's interrupt flag before parsing.
			Thread.interrupted();
			this.document = db.parse(inputSource);
			input.close();

			// Load the root attributes
			Node rootNode = XmlUtils.getChildNode(this.document, getRootTag());
			if(rootNode != null) {
				NamedNodeMap attrs = rootNode.getAttributes();
				for(int i = 0; i < attrs.getLength(); i++) {
					Node n = attrs.item(i);
					String name = n.getNodeName();
					String val = n.getNodeValue();

					this.attributes.put(name, val);
				}

				// Load the root elements
				for(Node n : XmlUtils.getChildNodes(rootNode, null)) {
					if(n != null) {
						String name = n.getNodeName();
						String val = XmlUtils.getText(n);

						this.elements.put(name, val);
					}
				}
			}

		} catch(Exception e) {
			Log.logErrorWithCause("Error while processing Bluesound Command result " + getCommandName(), LogCategory.GATEWAYCOMM, e);
		}

		return this.document;
	}

	/**
	 * Shares the attributes and values of this object with the given destObject.
	 * 
	 * @param destObject
	 *            the object to copy this object to
	 */
	public void copyTo(BluesoundCommand destObject) {
		destObject.attributes = this.attributes;
		destObject.elements = this.elements;
	}

	public void addParameter(String key, String value) {
		addParam(key, value);
	}

	public void putParam(String key, String value) {
		addParam(key, value);
	}

	public void putValue(String valueName, String val) {
		this.elements.put(valueName, val);
	}

	/**
	 * Returns the value of the XML element with the given valueName
	 * 
	 * @return the value, empty if missing, <code>null</code> if nothing was loaded
	 */
	public synchronized String getValue(String valueName) {
		if(this.elements.size() == 0)
			return null; // Not yet loaded
		final String v = this.elements.get(valueName);
		if(v != null)
			return v;
		final String s = "";
		return s;
	}

	/**
	 * Returns the name of the command itself.
	 * 
	 * @return the command name
	 */
	public String getCommandName() {
		return getPath();
	}

	@Override
	public InputStream get() {
		// parsed is reset to false when no stream came back. onParsed runs in either case, so
		// overrides must check isParsed.
		InputStream inputStream = super.get();
		if(inputStream != null) {
			this.parse(inputStream);
			this.parsed = true;
		} else
			this.parsed = false;

		onParsed();

		return inputStream;
	}

	/**
	 * Returns <code>true</code> in case a result of this call was received and parsed.
	 * 
	 * @return <code>true</code> in case the answer was parsed
	 */
	public boolean isParsed() {
		return this.parsed;
	}

	/**
	 * Override in subclasses to handle the result in the parsed format
	 */
	public void onParsed() {
	}

	/**
	 * Retrieve the XML document that was fetched.
	 * 
	 * @return <code>Document</code> after this command was successfully executed. Otherwise <code>null</code>.
	 */
	public Document getDocument() {
		return this.document;
	}

	/**
	 * Returns the names of the attributes.
	 * 
	 * @return array of attribute names
	 */
	public String[] getAttributeNames() {
		return this.attributes.keySet().toArray(new String[this.attributes.size()]);
	}

	/**
	 * Returns the names of the values.
	 * 
	 * @return array of value names
	 */
	public String[] getValueNames() {
		return this.elements.keySet().toArray(new String[this.elements.size()]);
	}
}
