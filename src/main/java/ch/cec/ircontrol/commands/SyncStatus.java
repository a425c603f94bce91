/*
 * Sends a SyncStatus request and walks the children of the SyncStatus element. The master text
 * becomes the master, and each slave id goes into the slave list. The externalSource id, name and
 * isBluos are added to attributes under extsource_ keys. copyStatusTo hands these results on to
 * another SyncStatus.
 */
package ch.cec.ircontrol.commands;

import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.XmlUtils;

/**
 * Retrieve the sync status (master and slaves) of the player
 *
 */
public class SyncStatus extends BluesoundCommand {

	private String master;
	private String[] slaves = new String[0];

	public SyncStatus() {
		super("SyncStatus");
	}

	@Override
	protected Document parse(InputStream inputStream) {
		Document doc = super.parse(inputStream);

		try {
			final Node statusInfoNode = XmlUtils.getChildNode(doc, getCommandName());

			final ArrayList<String> members = new ArrayList<>();
			for(final Node n : XmlUtils.getChildNodes(statusInfoNode, null)) {
				final String name = n.getNodeName();

				if("master".equals(name)) {
					this.master = XmlUtils.getText(n);
				} else if("slave".equals(name)) {
					final String member = XmlUtils.getAttribute(n, "id");
					members.add(member);
				}

				else if("externalSource".equals(name)) {
					this.attributes.put("extsource_id", XmlUtils.getAttribute(n, "id"));
					this.attributes.put("extsource_name", XmlUtils.getAttribute(n, "name"));
					this.attributes.put("extsource_isBluos", XmlUtils.getAttribute(n, "isBluos"));
				}
			}

			// Slaves is replaced only after the whole loop. An exception before this keeps the
			// previous array, which starts empty.
			this.slaves = members.toArray(new String[members.size()]);

		} catch(Exception e) {
			Log.logErrorWithCause("Error while processing Bluesound Request " + getCommandName(), LogCategory.GATEWAYCOMM, e);
		}

		return doc;
	}

	/**
	 * The copy shares the same attribute and element maps and the same slaves array rather than
	 * duplicating them, so changes through either object are seen by both.
	 */
	public void copyStatusTo(SyncStatus statusRequest) {
		super.copyTo(statusRequest);

		statusRequest.master = this.master;
		statusRequest.slaves = this.slaves;
	}

	public String getMaster() {
		return this.master;
	}

	public String[] getSlaves() {
		return this.slaves;

	}
}
