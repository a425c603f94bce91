/*
 * Builds an Add request that appends a local-library album, matched by album and artist, to the
 * end of the queue.
 */
package ch.cec.ircontrol.commands;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

/**
 * Add an album to the current playlist of the player
 *
 */
public class AddAlbum extends BluesoundCommand {

	public AddAlbum(String album, String artist) {
		super("Add");

		// Both values are URL-encoded as UTF-8. Java always supports UTF-8, so the catch, which
		// would keep the raw text, is not reached.
		try{
			album = URLEncoder.encode(album, "UTF-8");
			artist = URLEncoder.encode(artist, "UTF-8");
		} catch(UnsupportedEncodingException e) {
			Log.logError("Error while encoding for URL: " + e.toString(), LogCategory.GATEWAYCOMM);
		}

		this.addParameter("where", "last");
		this.addParameter("service", "LocalMusic");
		this.addParameter("album", album);
		this.addParameter("artist", artist);
	}

}
