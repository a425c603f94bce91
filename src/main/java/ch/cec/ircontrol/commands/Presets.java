/*
 * Sends a Presets request and builds one Preset per preset element under presets, each holding its
 * url, name, image and numeric id. Presets accumulate across parse calls, and getPresets returns
 * them as a new array.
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
 * Retrieve the current presets.
 * 
 *
 */
public class Presets extends BluesoundCommand {
	private ArrayList<Preset> presets = new ArrayList<Presets.Preset>();

	public Presets() {
		super("Presets");
	}

	@Override
	protected Document parse(InputStream inputStream) {
		final Document doc = super.parse(inputStream);

		// An exception while walking the list is logged, and the presets read before it are kept.
		try {
			final Node playlistNode = XmlUtils.getChildNode(doc, "presets");
			for(final Node presetNode : XmlUtils.getChildNodes(playlistNode, "preset")) {
				if(presetNode != null) {
					final Preset preset = new Preset(presetNode);
					this.presets.add(preset);
				}
			}

		} catch(final Exception e) {
			Log.logErrorWithCause("Error while Loading Playlist: " + e.toString(), LogCategory.GATEWAYCOMM, e);
		}

		return doc;
	}

	public Preset[] getPresets() {
		return this.presets.toArray(new Preset[this.presets.size()]);
	}

	/**
	 * Each value is read from the preset element's attributes only; its child nodes are not used.
	 */
	public class Preset {
		private String url;
		private String name;
		private int id;
		private String image;

		public Preset(Node n) {
			this.url = XmlUtils.getAttribute(n, "url");
			this.name = XmlUtils.getAttribute(n, "name");
			// 0 is passed to getIntAttribute as the default value for the id.
			this.id = XmlUtils.getIntAttribute(n, "id", 0);
			this.image = XmlUtils.getAttribute(n, "image");
		}

		public int getId() {
			return this.id;
		}

		public void setImage(String image) {
			this.image = image;
		}

		public String getUrl() {
			return this.url;
		}

		public String getName() {
			return this.name;
		}

		public String getImage() {
			return this.image;
		}

	}
}
