/*
 * Sends an Albums request and turns the reply into Album objects. The albums element is read in
 * one of two shapes. When it has a sections child, albums are gathered from each section in
 * document order; otherwise they are read straight from the albums element. Results accumulate in
 * the albums list across parse calls, and getAlbums returns them as a new array.
 */
package ch.cec.ircontrol.commands;

import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ch.cec.ircontrol.commands.Playlist.PlaylistSong;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.XmlUtils;

/**
 * Retrieve the albums on the device.
 * 
 *
 */
public class AlbumList extends BluesoundCommand {
	private ArrayList<Album> albums = new ArrayList<AlbumList.Album>();
	private ArrayList<Section> sections = new ArrayList<AlbumList.Section>();

	public AlbumList() {
		super("Albums");
	}

	/**
	 * Album is an inner class and needs an enclosing AlbumList instance. A throwaway AlbumList is
	 * therefore created only to build an Album from the song's album name and art.
	 */
	public static Album fromSong(PlaylistSong song)  {
		return new AlbumList().toAlbum(song);
	}

	private Album toAlbum(PlaylistSong song) {
		return new Album(song.getAlbum(), song.getArt());
	}

	@Override
	protected String getRootTag() {
		return "albums";
	}

	@Override
	protected Document parse(InputStream inputStream) {
		final Document doc = super.parse(inputStream);

		// Any failure while walking the tree is logged and the albums read so far are kept. The
		// document is still returned.
		try {
			final Node albumsNode = XmlUtils.getChildNode(doc, "albums");
			if(albumsNode != null) {

				final Node sectionsNode = XmlUtils.getChildNode(albumsNode, "sections");
				if(sectionsNode != null) {
					for(final Node sectionNode : XmlUtils.getChildNodes(sectionsNode, "section")) {
						if(sectionNode != null) {
							final Section section = new Section(sectionNode);
							sections.add(section);

							for(final Node albumNode : XmlUtils.getChildNodes(sectionNode, "album")) {
								if(albumNode != null) {
									final Album album = new Album(albumNode, section);
									albums.add(album);
								}
							}
						}
					}
				} else {
					for(final Node albumNode : XmlUtils.getChildNodes(albumsNode, "album")) {
						if(albumNode != null) {
							final Album album = new Album(albumNode, null);
							albums.add(album);
						}
					}
				}
			}

		} catch(final Exception e) {
			Log.logErrorWithCause("Error while Loading Albumlist: " + e.toString(), LogCategory.GATEWAYCOMM, e);
		}

		return doc;
	}

	public Album[] getAlbums() {
		return albums.toArray(new Album[albums.size()]);
	}

	public class Album {
		private String title;
		private String art;

		public Album(String name, String art) {
			title = name;
			this.art = art;
		}

		/**
		 * Title and art come from child elements. If reading fails, the fields stay null and the
		 * caller still adds the album.
		 */
		public Album(Node n, Section section) {
			try{
				title = XmlUtils.getChildText(n, "title");
				art = XmlUtils.getChildText(n, "art");
			} catch(final Exception e) {
				Log.logError("Error while Loading Album: " + e.toString(), LogCategory.GATEWAYCOMM);
			}
		}

		public String getTitle() {
			return title;
		}

		public String getArt() {
			return art;
		}
	}

	public class Section {
		private String name;

		public Section(Node n) {
			name = XmlUtils.getAttribute(n, "name");
		}
	}
}
