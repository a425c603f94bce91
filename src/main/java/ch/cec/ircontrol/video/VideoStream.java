package ch.cec.ircontrol.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the JPEG pictures of an MJPEG HTTP body (multipart/x-mixed-replace) one after another.
 * Each part is found by its JPEG start marker; its length comes from the part's Content-Length
 * header, or, without one, from the JPEG end marker.
 */
public class VideoStream extends DataInputStream {

	private static final int BUFFER_SIZE = 64 * 1024;

	public VideoStream(InputStream input) {
		// readFrame reads one byte at a time, so without this buffer every read() would go to the
		// underlying stream.
		super(new BufferedInputStream(input, BUFFER_SIZE));
	}

	/**
	 * Blocks until the next picture has been read.
	 *
	 * @return the decoded picture, or null at the end of the stream
	 */
	public Bitmap readFrame() throws IOException {
		// the part header is everything before the start marker 0xFF 0xD8
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		int prev = -1;
		int b;
		while (true) {
			b = read();
			if (b < 0) return null;
			// The 0xFF of the marker has already gone into the header, and 0xD8 is dropped; both
			// are put back at the front of the picture below.
			if (prev == 0xFF && b == 0xD8) break;
			header.write(b);
			prev = b;
		}

		// ISO-8859-1 maps every byte to one char, so any header bytes decode without error.
		int length = getContentLength(header.toString("ISO-8859-1"));
		byte[] jpeg;
		// The two marker bytes are already consumed, so only length - 2 bytes remain to be read.
		// No header (-1), or a value of 2 or less, falls back to scanning for the end marker.
		if (length > 2) {
			jpeg = new byte[length];
			jpeg[0] = (byte) 0xFF;
			jpeg[1] = (byte) 0xD8;
			// If the stream ends before the whole part has arrived, this throws EOFException
			// rather than returning null.
			readFully(jpeg, 2, length - 2);
		}
		else {
			ByteArrayOutputStream picture = new ByteArrayOutputStream();
			picture.write(0xFF);
			picture.write(0xD8);
			prev = -1;
			while (true) {
				b = read();
				if (b < 0) return null;
				picture.write(b);
				if (prev == 0xFF && b == 0xD9) break;
				prev = b;
			}
			jpeg = picture.toByteArray();
		}
		// BitmapFactory returns null for bytes it cannot decode, so null also comes back then.
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	/**
	 * @return the Content-Length of the part header, or -1 if it has none
	 */
	private int getContentLength(String header) {
		for (String line : header.split("\r\n|\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && "content-length".equalsIgnoreCase(line.substring(0, colon).trim())) {
				try {
					return Integer.parseInt(line.substring(colon + 1).trim());
				} catch (NumberFormatException e) {
					return -1;
				}
			}
		}
		return -1;
	}
}
