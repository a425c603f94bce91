package ch.cec.ircontrol.commands;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

/**
 * Add a file to the current playlist of the player
 *
 */
public class AddFile extends BluesoundCommand {

	public AddFile(String file) {
		super("Add");

		try{
			// If encoding fails, the raw file name is still sent after the error is logged.
			file = URLEncoder.encode(file, "UTF-8");
		} catch(UnsupportedEncodingException e) {
			Log.logError("Error while encoding for URL: " + e.toString(), LogCategory.GATEWAYCOMM);
		}

		// The file is appended at the end of the playlist. The value -1 is passed through to the
		// player unchanged.
		this.addParameter("playnow", "-1");
		this.addParameter("where", "last");
		this.addParameter("service", "LocalMusic");
		this.addParameter("file", file);	// File to play
	}

}
