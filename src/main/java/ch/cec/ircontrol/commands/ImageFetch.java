/*
 * Downloads an image over HTTP and decodes it into a bitmap kept for getBitmap. Its get replaces
 * the base command flow entirely, so no XML parsing or onParsed callback runs.
 */
package ch.cec.ircontrol.commands;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.net.NetworkScanner;

/**
 * The commands that fetches a HTTP referenced image
 * 
 */

public class ImageFetch extends BluesoundCommand implements ImageSource {
	private Bitmap bmImg;
	private String url;

	public ImageFetch(String url) {
		super(url);
		this.url = url;
	}

	public Bitmap getBitmap() {
		return this.bmImg;
	}

	@Override
	public InputStream get() {
		InputStream inputStream = null;

		if(this.url == null)
			return null;

		try {
			String podcastUrl = this.url;
			// A value without an http or https scheme goes through the scanner's urlEncode. It is
			// then resolved against getUrl(), where a full URL replaces the base.
			if(!podcastUrl.startsWith("http://") && !podcastUrl.startsWith("https://"))
				podcastUrl = NetworkScanner.getInstance().urlEncode(podcastUrl);

			final URL url = new URL(getUrl(), podcastUrl);

			Log.logDebug("HTTP " + url.toString(), LogCategory.NETWORK);
			final URLConnection conn = url.openConnection();
			conn.setReadTimeout(5000);
			conn.setRequestProperty("Accept-Encoding", "gzip");
			inputStream = conn.getInputStream();
			this.bmImg = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		} catch(final Exception e) {
			Log.logErrorWithCause("Error while sending HTTP request " + e.toString(), LogCategory.NETWORK, e);
		} finally {
			try {
				if(inputStream != null)
					inputStream.close();
			} catch(final Exception e) {
			}
		}

		// Returns null in every case. The bitmap keeps its earlier value when the connection
		// throws, and becomes null when decodeStream cannot decode the data.
		return null;
	}

}
