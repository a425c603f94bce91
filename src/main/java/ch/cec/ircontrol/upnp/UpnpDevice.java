/*
 * Builds a UPnP device from an SSDP response and from the device description it points to. The
 * constructor splits the response into lower-cased headers and derives the base URL from the
 * location header. It then fetches and parses the description XML at that location and fills the
 * device-info map, the UpnpService list (each service starts its own SCPD load) and the icon list.
 * Later calls resolve service URLs and icon paths against baseUrl and browse content through the
 * ContentDirectory service. When the location header is missing, or its host differs from the
 * name, the constructor stops early and the maps and lists stay empty.
 */
package ch.cec.ircontrol.upnp;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.net.HttpRequest;
import ch.cec.ircontrol.util.XmlUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class UpnpDevice extends Container {
	/**
	 * Response headers keyed by lower-cased name; a header that appears twice keeps its last
	 * value.
	 */
	private HashMap<String, String> headers = new HashMap<String, String>();
	/**
	 * Text of each direct child of the description's device element, keyed by element name, for
	 * example friendlyName or manufacturer.
	 */
	private HashMap<String, String> deviceInfo = new HashMap<String, String>();
	private ArrayList<UpnpService> services = new ArrayList<UpnpService>();
	private ArrayList<Icon> icons = new ArrayList<Icon>();
	private String name;
	private String baseUrl;
	private String networkInfo;

	private class Icon {
		private String mimeType;
		private String width;
		private String height;
		private String depth;
		private String url;

		public Icon(Node node) {
			if (XmlUtils.hasChild(node, "mimetype", String.class)) {
				mimeType = XmlUtils.getChildText(node, "mimetype");
			}
			if (XmlUtils.hasChild(node, "width", String.class)) {
				width = XmlUtils.getChildText(node, "width");
			}
			if (XmlUtils.hasChild(node, "height", String.class)) {
				height = XmlUtils.getChildText(node, "height");
			}
			if (XmlUtils.hasChild(node, "depth", String.class)) {
				depth = XmlUtils.getChildText(node, "depth");
			}
			if (XmlUtils.hasChild(node, "url", String.class)) {
				url = XmlUtils.getChildText(node, "url");
			}
		}

		public String getHeight() {
			return height;
		}

		public String getUrl() {
			return url;
		}

		public String getMimeType() {
			return mimeType;
		}
	}

	/**
	 * msg is read line by line and only lines containing a colon become headers, so a status line
	 * such as HTTP/1.1 200 OK is skipped.
	 */
	public UpnpDevice(String name, String msg, String networkInfo) {
		this.name = name;
		this.networkInfo = networkInfo;

		try {
			BufferedReader br = new BufferedReader(new StringReader(msg));
			String line;
			while ((line = br.readLine()) != null) {
				int index = line.indexOf(':');
				if (index >= 0) {
					String key = line.substring(0, index).toLowerCase();
					String value = line.substring(index + 1).trim();
					headers.put(key, value);
				}
			}
		} catch (Exception e) {
			Log.logError("Error while process UPnP Device definition for " + name, LogCategory.NETWORK);
		}

		String location = headers.get("location");

		if (location != null) {
			int index = location.indexOf("/", location.indexOf("//") + 2);
			if (index >= 0) {
				baseUrl = location.substring(0, index);
			} else {
				baseUrl = location;
			}
		} else {
			return;
		}

		// Takes the host between // and the port colon and compares it with the name. A base URL
		// without a port gives index2 = -1, which skips the check.
		int index1 = baseUrl.indexOf("//") + 2;
		int index2 = baseUrl.indexOf(":", index1 + 1);

		if (index1 >= 0 && index2 > index1 && !baseUrl.substring(index1, index2).equals(getName())) {
			Log.logError("IP of UPnP Device does not match to baseUrl " + baseUrl, LogCategory.NETWORK);
			return;
		}

		InputStream stream = null;

		if (location != null) {
			try {
				HttpRequest httpRequest = new HttpRequest(new URL(location), "");
				stream = httpRequest.get();
			} catch (Exception e) {
				Log.logError("Error while execute HTTP GET " + location, LogCategory.NETWORK);
			}
		}

		if (stream != null) {
			try {
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				try {
					// reject DOCTYPE declarations where the parser supports it
					docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (Exception ignored) {
				}
				DocumentBuilder docBuilder;
				Document doc = null;
				docBuilder = docBuilderFactory.newDocumentBuilder();
				doc = docBuilder.parse(stream);
				Node rootDeviceDesc = XmlUtils.getChild(doc, "root");
				Node deviceNode = XmlUtils.getChild(rootDeviceDesc, "device");

				// Children are keyed by node name, so a later child with the same name overwrites
				// an earlier one.
				for (Node node : XmlUtils.getChildren(deviceNode, null)) {
					if (node != null) {
						deviceInfo.put(node.getNodeName(), XmlUtils.getText(node));
					}
				}

				if (XmlUtils.hasChild(deviceNode, "serviceList", String.class)) {
					for (Node node : XmlUtils.getChildren(XmlUtils.getChild(deviceNode, "serviceList"), "service")) {
						services.add(new UpnpService(this, node));
					}
				}

				if (XmlUtils.hasChild(deviceNode, "iconList", String.class)) {
					for (Node node : XmlUtils.getChildren(XmlUtils.getChild(deviceNode, "iconList"), "icon")) {
						icons.add(new Icon(node));
					}
				}

			} catch (Exception e) {
				Log.logErrorWithCause("Error while parsing UPnP Infos for " + name, LogCategory.NETWORK, e);
			} finally {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	public String[] getHeaderNames() {
		return headers.keySet().toArray(new String[headers.size()]);
	}

	/**
	 * Paging is bounded by the given container's childCount, and the request browses that
	 * container's id.
	 */
	public MediaObject[] browse(Container container) {
		UpnpService contentDirService = getService("urn:schemas-upnp-org:service:ContentDirectory:1");
		return container.browse(contentDirService, container.getId());
	}

	public String getInfo(String name) {
		return deviceInfo.get(name);
	}

	public String[] getInfoNames() {
		return deviceInfo.keySet().toArray(new String[deviceInfo.size()]);
	}

	/**
	 * Picks the icon with the greatest height; at equal height a png replaces the current pick.
	 * For example, heights 48, 120 (jpeg) and 120 (png) yield the 120 png. The chosen url gets a
	 * leading slash if it lacks one and is appended to baseUrl. Returns null when there are no
	 * icons.
	 */
	public String getIconUrl() {
		if (icons != null && !icons.isEmpty()) {
			Icon bestIcon = null;
			for (Icon icon : icons) {
				if (bestIcon == null
						|| Integer.parseInt(icon.getHeight()) > Integer.parseInt(bestIcon.getHeight())
						|| (Integer.parseInt(icon.getHeight()) == Integer.parseInt(bestIcon.getHeight()) && icon
								.getMimeType().equals("image/png"))) {
					bestIcon = icon;
				}
			}
			String iconUrl = bestIcon.getUrl();
			if (!iconUrl.startsWith("/")) {
				iconUrl = "/" + iconUrl;
			}
			return baseUrl + iconUrl;
		}
		return null;
	}

	public boolean hasService(String serviceType) {
		for (UpnpService upnpService : services) {
			if (serviceType.equals(upnpService.getServiceType())) {
				return true;
			}
		}
		return false;
	}

	public UpnpService getService(String serviceType) {
		for (UpnpService upnpService : services) {
			if (serviceType.equals(upnpService.getServiceType())) {
				return upnpService;
			}
		}
		return null;
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	public UpnpService[] getServices() {
		return services.toArray(new UpnpService[services.size()]);
	}

	/**
	 * Uses this device's own childCount, which this class's constructor never sets. Only one page
	 * of up to 100 children, starting at index 0, is fetched.
	 */
	public MediaObject[] browseObject(String id) {
		UpnpService service = getService("urn:schemas-upnp-org:service:ContentDirectory:1");
		return super.browse(service, id);
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Case-insensitive substring match against friendlyName, modelURL and manufacturer, tried in
	 * that order; fields that are absent are skipped.
	 */
	public boolean matches(String filter) {
		if (getInfo("friendlyName") != null && getInfo("friendlyName").toLowerCase().contains(filter.toLowerCase())) {
			return true;
		} else if (getInfo("modelURL") != null && getInfo("modelURL").toLowerCase().contains(filter.toLowerCase())) {
			return true;
		} else if (getInfo("manufacturer") != null
				&& getInfo("manufacturer").toLowerCase().contains(filter.toLowerCase())) {
			return true;
		}
		return false;
	}

	public String getNetworkInfo() {
		return networkInfo;
	}
	
	/**
	 * Two devices are equal when both their name and their baseUrl are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof UpnpDevice) {
			UpnpDevice dev = (UpnpDevice)o;
			if (dev.getName().equals(this.getName()) && dev.getBaseUrl().equals(this.getBaseUrl())) {
				return true;
			}
		}
		return false;
	}
}
