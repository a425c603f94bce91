/*
 * Sends a Playlist request and reads the playlist element's id and length attributes, plus one
 * PlaylistSong per song child. The base class also fills attributes and elements from the same
 * playlist root tag. Songs accumulate in a list that getSongs copies into a new array.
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
 * Retrieve the songs that are queued in the playlist for playback.
 * 
 *
 */
public class Playlist extends BluesoundCommand {
	private String id;
	private int length;
	private ArrayList<PlaylistSong> songs = new ArrayList<>();

	public Playlist() {
		super("Playlist");
	}

	@Override
	protected String getRootTag() {
		return "playlist";
	}

	@Override
	protected Document parse(InputStream inputStream) {
		final Document doc = super.parse(inputStream);

		try {
			final Node playlistNode = XmlUtils.getChildNode(doc, "playlist");
			this.id = XmlUtils.getAttribute(playlistNode, "id");
			// A length that is not a valid integer makes parseInt throw. The catch then logs it,
			// and the song loop never runs, so no songs are added.
			this.length = Integer.parseInt(XmlUtils.getAttribute(playlistNode, "length"));
			for(final Node songNode : XmlUtils.getChildNodes(playlistNode, "song")) {
				if(songNode != null) {
					final PlaylistSong song = new PlaylistSong(songNode);
					this.songs.add(song);
				}
			}

		} catch(final Exception e) {
			Log.logErrorWithCause("Error while Loading Playlist: " + e.toString(), LogCategory.GATEWAYCOMM, e);
		}

		return doc;
	}

	public PlaylistSong[] getSongs() {
		return this.songs.toArray(new PlaylistSong[this.songs.size()]);
	}

	public class PlaylistSong {
		String id;
		String songId;
		String service;
		String title;
		String album;
		String art;
		String fileName;
		String quality;

		/**
		 * Fields are read in order. If one read throws, that field and those after it stay null,
		 * and the caller still adds the song.
		 */
		public PlaylistSong(Node n) {
			try{
				this.id = XmlUtils.getAttribute(n, "id");
				this.songId = XmlUtils.getAttribute(n, "songid");
				this.service = XmlUtils.getAttribute(n, "service");
				this.title = XmlUtils.getChildText(n, "title");
				this.album = XmlUtils.getChildText(n, "alb");
				this.art = XmlUtils.getChildText(n, "art");
				this.fileName = XmlUtils.getChildText(n, "fn");
				this.quality = XmlUtils.getChildText(n, "quality");
			} catch(final Exception e) {
				Log.logErrorWithCause("Error while Loading Playlist: " + e.toString(), LogCategory.GATEWAYCOMM, e);
			}
		}

		public String getId() {
			return this.id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getSongId() {
			return this.songId;
		}

		public String getTitle() {
			return this.title;
		}

		public String getAlbum() {
			return this.album;
		}

		public String getArt() {
			return this.art;
		}

		/**
		 * Two songs are equal when their songid attributes match, whatever their queue id.
		 */
		@Override
		public boolean equals(Object obj) {
			if(obj instanceof PlaylistSong)
				return ((PlaylistSong) obj).getSongId().equals(getSongId());
			return super.equals(obj);
		}
	}
}
