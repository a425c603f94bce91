/*
 * Represents a UPnP ContentDirectory folder read from a DIDL-Lite container element, and lists
 * that folder's children over SOAP. The node constructor takes the id through MediaObject and
 * copies the optional metadata. browse builds a Browse request from the argument list declared by
 * the service's loaded SCPD and posts it to the service's control URL. It then takes the Result
 * string out of the SOAP response, parses it again as DIDL-Lite, and turns each container and item
 * element into a Container or an UpnpItem. UpnpDevice calls browse with its ContentDirectory
 * service.
 */
package ch.cec.ircontrol.upnp;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.net.HttpRequest;
import ch.cec.ircontrol.upnp.UpnpService2.Action;
import ch.cec.ircontrol.upnp.UpnpService2.Argument;
import ch.cec.ircontrol.util.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Container extends MediaObject {
	
	String xmlDeclaration = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>";
	String envelopeStart = "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">";
	String bodyStart = "<s:Body>";

	String browseTemplate = "<u:Browse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">"
			+ "<ObjectID>0</ObjectID>"
			+ "<BrowseFlag>BrowseDirectChildren</BrowseFlag>"
			+ "<Filter>*</Filter>"
			+ "<StartingIndex>0</StartingIndex>"
			+ "<RequestedCount>16</RequestedCount>"
			+ "<SortCriteria></SortCriteria>" + "</u:Browse>";

	String bodyEnd = "</s:Body>";
	String envelopeEnd = "</s:Envelope>\r\n";

	/**
	 * Upper bound for paging in browse. It stays 0 when the no-argument constructor is used, so
	 * browse then sends a single page starting at index 0.
	 */
	private int childCount;
	private String title;
	private String description;
	private String upnpClass;
	private String albumArtUri;
	private String icon;

	public Container() {
	}
	
	/**
	 * Each optional text field stays null when the element has no child of that name, so the
	 * getters can return null.
	 */
	public Container(Node node) {
		super(node);
		childCount = XmlUtils.getChildValue(node, "childCount",
				1);
		if (XmlUtils.hasChild(node, "title", String.class)) {
			title = XmlUtils.getChildText(node, "title");
		}
		if (XmlUtils.hasChild(node, "description", String.class)) {
			description = XmlUtils.getChildText(node, "description");
		}
		if (XmlUtils.hasChild(node, "class", String.class)) {
			upnpClass = XmlUtils.getChildText(node, "class");
		}
		if (XmlUtils.hasChild(node, "albumArtURI", String.class)) {
			albumArtUri = XmlUtils.getChildText(node, "albumArtURI");
		}
		if (XmlUtils.hasChild(node, "icon", String.class)) {
			icon = XmlUtils.getChildText(node, "icon");
		}
	}
	
	/**
	 * Requests pages while startIndex is at most childCount, adding 100 after each one. With
	 * childCount 250 it asks at 0, 100 and 200 and stops at 300; with 200 it also makes three
	 * requests. A null service sends nothing and returns an empty array. A missing Browse action
	 * ends the loop early and returns what was already collected. A failed page is logged and the
	 * next page is still tried. Within a page, containers are added before items.
	 */
	public MediaObject[] browse(UpnpService service, String folderId) {
		ArrayList<MediaObject> objects = new ArrayList<MediaObject>();
		int startIndex = 0;
		// fetch the children in pages of 100
		while (startIndex <= childCount) {
			if (service != null) {
				// getAction is null while the SCPD is still loading in the background.
				String urlRawAddress = service.resolveUrl(service.getField("controlURL"));
				Action action = service.getAction("Browse"); 
				if (action == null) {
					Log.logError("UPnP Browse action not loaded", LogCategory.NETWORK);
					break;
				}
				
				ArrayList<Argument> arguments = action.getArguments();
				String actionXml = "<u:" + action.getName() + " xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">";
				// Only in-arguments are written, in the order the SCPD lists them. An in-argument
				// not named below, such as SortCriteria, is sent as an empty element.
				for (Argument arg : arguments) {
					if ("in".equals(arg.getDirection())) {
						actionXml += "<" + arg.getName() + ">";
							if ("ObjectID".equals(arg.getName())) {
								actionXml += folderId;
							} else if ("BrowseFlag".equals(arg.getName())) {
								actionXml += "BrowseDirectChildren";
							} else if ("Filter".equals(arg.getName())) {
								actionXml += "*";
							} else if ("StartingIndex".equals(arg.getName())) {
								actionXml += startIndex;
							} else if ("RequestedCount".equals(arg.getName())) {
								actionXml += 100;
							}
						actionXml += "</" + arg.getName() + ">";
					}
				}
				actionXml += "</u:" + action.getName() + ">";
				
				String message = xmlDeclaration + envelopeStart + bodyStart
						+ actionXml + bodyEnd + envelopeEnd;
				InputStream stream = null;
				try {
					HttpRequest request = new HttpRequest(new URL(urlRawAddress), "");
					// The SOAPAction header names the same service type and action as the body
					// element, joined by '#'.
					request.addHeader("Soapaction", "\"" + "urn:schemas-upnp-org:service:ContentDirectory:1" + "#" + action.getName() + "\"");
					request.addHeader("Content-Type", "text/xml;charset=utf-8");
					stream = request.post(message);
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					try {
						// reject DOCTYPE declarations where the parser supports it
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (Exception ignored) {
					}
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document doc;
					doc = builder.parse(stream);
					Node envelope = XmlUtils.getChild(doc, "Envelope");
					Node body = XmlUtils.getChild(envelope, "Body");
					Node folderNode = XmlUtils.getChild(body, action.getName() + "Response");
					Node resultNode = XmlUtils.getChild(folderNode, "Result");
					// Result carries the DIDL-Lite document as text, so its content is parsed a
					// second time with the same builder.
					String result = XmlUtils.getText(resultNode);
					doc = builder.parse(new ByteArrayInputStream(result.getBytes()));
					Node didlRoot = XmlUtils.getChild(doc, "DIDL-Lite");
					for (Node node : XmlUtils.getChildren(didlRoot, "container")) {
						Container container = new Container(node);
						objects.add(container);
					}
					for (Node node : XmlUtils.getChildren(didlRoot, "item")) {
						UpnpItem item = new UpnpItem(node);
						objects.add(item);
					}

				} catch (Exception e) {
					Log.logErrorWithCause("Error while reading UPnP Directory ", LogCategory.GATEWAYCOMM, e);
				} finally {
					try {
						if (stream != null) {
							stream.close();
						}
					} catch (Exception e) {
					}
				}
			}
			// Advances even when service is null or the page failed, so the loop ends once
			// startIndex passes childCount.
			startIndex += 100;
		}
		return objects.toArray(new MediaObject[objects.size()]);
	}

	public String getTitle() {
		return title;
	}

	/**
	 * @return the albumArtUri
	 */
	public String getAlbumArtUri() {
		return albumArtUri;
	}
}
