/*
 * Sends a Songs request and reads the album element under songs: first its quality and total time
 * attributes, then one AlbumSong per song child. Each AlbumSong reads track and time as numbers
 * defaulting to 0, and title, art, album, file name and quality as text. Songs accumulate in a
 * list that getSongs returns as a new array.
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
 * Retrieve the songs of an album
 *
 */
public class Songs extends BluesoundCommand {
	private String quality;

	private int time;

	private ArrayList<AlbumSong> songs = new ArrayList<Songs.AlbumSong>();

	public Songs() {
		super("Songs");
	}

	@Override
	protected String getRootTag() {
		return "Songs";
	}

	@Override
	protected Document parse(InputStream inputStream) {
		final Document doc = super.parse(inputStream);

		try {
			final Node songsNode = XmlUtils.getChildNode(doc, "songs");

			// A reply without songs or album leaves the list empty and time at 0.
			if(songsNode != null) {
				final Node albumNode = XmlUtils.getChildNode(songsNode, "album");

				if(albumNode != null) {
					this.quality = XmlUtils.getAttribute(albumNode, "quality");
					// Quality is stored before time is parsed. An album time that is not a valid
					// integer therefore keeps quality but skips every song, and the catch only
					// logs.
					this.time = Integer.parseInt(XmlUtils.getAttribute(albumNode, "time"));
					for(final Node songNode : XmlUtils.getChildNodes(albumNode, "song")) {
						if(songNode != null) {
							final AlbumSong song = new AlbumSong(songNode);
							this.songs.add(song);
						}
					}
				}
			}
		} catch(final Exception e) {
			Log.logError("Error while Loading Songlist: " + e.toString(), LogCategory.CONFIGURATION);
		}

		return doc;
	}

	public AlbumSong[] getSongs() {
		return this.songs.toArray(new AlbumSong[this.songs.size()]);
	}

	public int getTime() {
		return this.time;
	}

	public class AlbumSong {
		private int track;
		private String title;
		private String art;
		private String album;
		private String fileName;
		private int time;
		private String quality;

		/**
		 * One failed read leaves that field and the later ones at their defaults (0 or null). The
		 * caller still adds the song.
		 */
		public AlbumSong(Node n) {
			try{
				this.track = XmlUtils.getChildInt(n, "track", 0);
				this.title = XmlUtils.getChildText(n, "title");
				this.art = XmlUtils.getChildText(n, "art");
				this.album = XmlUtils.getChildText(n, "alb");
				this.fileName = XmlUtils.getChildText(n, "fn");
				this.time = XmlUtils.getChildInt(n, "time", 0);
				this.quality = XmlUtils.getChildText(n, "quality");
			} catch(final Exception e) {
				Log.logError("Error while Loading Album: " + e.toString(), LogCategory.GATEWAYCOMM);
			}
		}

		public int getTrack() {
			return this.track;
		}

		public String getTitle() {
			return this.title;
		}

		public String getFileName() {
			return this.fileName;
		}

		public int getTime() {
			return this.time;
		}
	}
}
