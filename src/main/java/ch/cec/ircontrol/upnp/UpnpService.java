/*
 * Holds one service entry from a device description, plus the SCPD that describes the service's
 * actions. The constructor copies the entry's child elements into a field map. It then queues a
 * thread-pool task that fetches the SCPD from SCPDURL, resolved against the device's base URL.
 * getAction reads that result through the volatile field.
 */
package ch.cec.ircontrol.upnp;

import ch.cec.ircontrol.upnp.UpnpService2.Action;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.HashMap;

import org.w3c.dom.Node;

public class UpnpService {
	
	private HashMap<String, String> fields = new HashMap<String, String>();
	private UpnpDevice device;
	private volatile UpnpService2 scpd;

	public UpnpService(UpnpDevice device, Node node) {
		this.device = device;
		for (Node childNode : XmlUtils.getChildren(node, null)) {
			if (childNode != null) {
				fields.put(childNode.getNodeName(), XmlUtils.getText(childNode));
			}
		}
		// The SCPD loads asynchronously; getAction returns null until it is done.
		ThreadPool.execute(new TaskBase() {
			@Override
			public void execute() {
				loadScpd();
			}
		}, "Read UPnP SCPD");
	}

	private void loadScpd() {
		String scpdUrlRawAddress = resolveUrl(getField("SCPDURL"));
		scpd = new UpnpService2(scpdUrlRawAddress);
		
	}

	public String getServiceType() {
		return getField("serviceType");
	}

	public String getField(String name) {
		return fields.get(name);
	}

	public String resolveUrl(String relativeUrl) {
		String url = relativeUrl;
		if (!url.startsWith("/")) {
			url = "/" + url;
		}
		return device.getBaseUrl() + url;
	}

	public Action getAction(String name) {
		// Reads the volatile field once, so the null check and the call use the same object.
		UpnpService2 loaded = scpd;
		if (loaded == null) {
			return null;
		}
		return loaded.getAction(name);
	}
	
}
