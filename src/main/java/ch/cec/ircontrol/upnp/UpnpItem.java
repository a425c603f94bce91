/*
 * Represents a playable DIDL-Lite item from a Browse result, read once in the constructor. Each
 * recognized child element fills one text field, which stays null when the element is absent. Each
 * res child becomes a Resource holding the media URL and its stream details. Container.browse
 * creates one of these for each item element in a page.
 */
package ch.cec.ircontrol.upnp;

import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class UpnpItem extends MediaObject {

	/**
	 * One res element: optional detail fields plus the element's own text, which getUrl returns as
	 * the resource address.
	 */
	public class Resource {
		private String duration;
		private String size;
		private String bitrate;
		private String bitsPerSample;
		private String sampleFrequency;
		private String nrAudioChannels;
		private String protocolInfo;
		private String value;

		public Resource(Node node) {
			if (XmlUtils.hasChild(node, "duration", String.class)) {
				duration = XmlUtils.getChildText(node, "duration");
			}
			if (XmlUtils.hasChild(node, "size", String.class)) {
				size = XmlUtils.getChildText(node, "size");
			}
			if (XmlUtils.hasChild(node, "bitrate", String.class)) {
				bitrate = XmlUtils.getChildText(node, "bitrate");
			}
			if (XmlUtils.hasChild(node, "bitsPerSample", String.class)) {
				bitsPerSample = XmlUtils.getChildText(node, "bitsPerSample");
			}
			if (XmlUtils.hasChild(node, "sampleFrequency", String.class)) {
				sampleFrequency = XmlUtils.getChildText(node, "sampleFrequency");
			}
			if (XmlUtils.hasChild(node, "nrAudioChannels", String.class)) {
				nrAudioChannels = XmlUtils.getChildText(node, "nrAudioChannels");
			}
			if (XmlUtils.hasChild(node, "protocolInfo", String.class)) {
				protocolInfo = XmlUtils.getChildText(node, "protocolInfo");
			}
			value = XmlUtils.getText(node);
		}
		public String getUrl() {
			return value;
		}
	}

	private ArrayList<Resource> resources = new ArrayList<Resource>();
	private String title;
	private String creator;
	private String date;
	private String album;
	private String artist;
	private String trackNumber;
	private String albumArtUri;
	private String icon;
	private String clazz;
	private String director;
	private String playCount;

	/**
	 * Only the no-argument MediaObject constructor runs here, so getId returns null for items.
	 */
	public UpnpItem(Node root) {
		if (XmlUtils.hasChild(root, "title", String.class)) {
			title = XmlUtils.getChildText(root, "title");
		}
		if (XmlUtils.hasChild(root, "creator", String.class)) {
			creator = XmlUtils.getChildText(root, "creator");
		}
		if (XmlUtils.hasChild(root, "date", String.class)) {
			date = XmlUtils.getChildText(root, "date");
		}
		if (XmlUtils.hasChild(root, "album", String.class)) {
			album = XmlUtils.getChildText(root, "album");
		}
		if (XmlUtils.hasChild(root, "artist", String.class)) {
			artist = XmlUtils.getChildText(root, "artist");
		}
		// The originalTrackNumber element is stored as trackNumber; likewise, playbackCount below
		// is stored in playCount.
		if (XmlUtils.hasChild(root, "originalTrackNumber", String.class)) {
			trackNumber = XmlUtils.getChildText(root, "originalTrackNumber");
		}
		if (XmlUtils.hasChild(root, "albumArtURI", String.class)) {
			albumArtUri = XmlUtils.getChildText(root, "albumArtURI");
		}
		if (XmlUtils.hasChild(root, "icon", String.class)) {
			icon = XmlUtils.getChildText(root, "icon");
		}
		if (XmlUtils.hasChild(root, "clazz", String.class)) {
			clazz = XmlUtils.getChildText(root, "clazz");
		}
		if (XmlUtils.hasChild(root, "director", String.class)) {
			director = XmlUtils.getChildText(root, "director");
		}
		if (XmlUtils.hasChild(root, "playbackCount", String.class)) {
			playCount = XmlUtils.getChildText(root, "playbackCount");
		}
		// Resources keep document order, which getResource depends on.
		for (Node node : XmlUtils.getChildren(root, "res")) {
			Resource r = new Resource(node);
			resources.add(r);
		}
	}

	/**
	 * Gets the resource.
	 * 
	 * @return the resource
	 */
	public Resource getResource() {
		// Returns the first res element. For an item with no res, ArrayList.get throws
		// IndexOutOfBoundsException.
		return resources.get(0);
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	/**
	 * @return the albumArtUri
	 */
	public String getAlbumArtUri() {
		return albumArtUri;
	}
	
}
