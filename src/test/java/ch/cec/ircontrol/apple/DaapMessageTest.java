package ch.cec.ircontrol.apple;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DMAP replies as the Apple TV's requests read them: int, string and unknown tags after the container tag, and a
 * reply cut short or with a length past its end, which keeps what was read before it.
 */
@RunWith(RobolectricTestRunner.class)
public class DaapMessageTest {

	/**
	 * One DMAP tag is a 4-byte name, a 4-byte big-endian length and then the value. Only the
	 * length's low byte is set, so values are limited to 255 bytes. For example, tag("mstt", 0, 0,
	 * 0, 200) is 12 bytes and reads as the int 200.
	 */
	private static byte[] tag(String name, byte... value) {
		byte[] result = new byte[8 + value.length];
		System.arraycopy(name.getBytes(), 0, result, 0, 4);
		result[7] = (byte) value.length;
		System.arraycopy(value, 0, result, 8, value.length);
		return result;
	}

	private static byte[] join(byte[]... parts) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	@Test
	public void tagsAreReadByKindUntilTheReplyEndsOrBreaks() {
		ServerInfoRequest reply = new ServerInfoRequest(null);
		byte[] badLength = tag("cana", (byte) 'x');
		// A length of 100 runs past the end of the reply, so reading stops here. "cana" and the
		// "canl" after it therefore stay "".
		badLength[7] = 100;
		reply.parseResponse(join(tag("msrv"), tag("mstt", (byte) 0, (byte) 0, (byte) 0, (byte) 200),
				tag("mper", new byte[8]), tag("minm", "TV".getBytes()), badLength, tag("canl", (byte) 'y')));
		assertEquals(200, reply.getInt("mstt"));
		assertEquals("TV", reply.getParameter("minm"));
		// The 8-byte "mper" value is not read as a string and gives "".
		assertEquals("", reply.getParameter("mper"));
		assertEquals("", reply.getParameter("cana"));
		assertEquals("", reply.getParameter("canl"));

		LoginRequest cut = new LoginRequest(null);
		byte[] login = join(tag("mlog"), tag("mlid", (byte) 0, (byte) 0, (byte) 1, (byte) 2), tag("mstt"));
		// Cutting 3 bytes off the final empty "mstt" header still keeps "mlid". Its value 0x0102
		// gives 1 × 256 + 2 = 258.
		cut.parseResponse(java.util.Arrays.copyOf(login, login.length - 3));
		assertEquals("258", cut.getMlid());
	}
}
