package ch.cec.ircontrol.gateway2;

import java.security.MessageDigest;

/**
 * The MD5 hash of some bytes, as hex text.
 */
public class Md5Hash {
	private byte[] data;

	public Md5Hash(byte[] data) {
		this.data = data;
	}

	/**
	 * 32 lower-case hex digits.
	 */
	public String getHash() {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte always gives two digits. For example, 0x0a gives "0a", so the hash is
				// 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// MD5 is part of every Java platform
			throw new IllegalStateException(e);
		}
	}
}
