/*
 * Builds the authentication request for a Broadlink gateway and reads the 16-byte key and the
 * 4-byte device id back out of the reply payload; BroadlinkGateway stores both once
 * processOperation has exchanged the packet.
 */
package ch.cec.ircontrol.broadlink;

public class AuthRequest extends BroadlinkCommand
{

	public AuthRequest(BroadlinkGateway gateway)
	{
		super(gateway);
	}

	@Override
	protected byte[] buildPacket()
	{
		// The payload is a fixed 0x50 bytes and every unset position stays zero; the text at 0x30
		// is the ASCII name IRControl, ended by a zero byte.
		byte[] payload = new byte[0x50];

		payload[0x04] = 0x56;
		payload[0x05] = (byte) 0xaf;
		payload[0x06] = (byte) 0xfe;
		payload[0x07] = 0x01;

		payload[0x08] = 0x01;
		payload[0x09] = 0x22;
		payload[0x0a] = 0x22;
		payload[0x0b] = (byte) 0xaf;
		payload[0x0c] = (byte) 0xfe;
		payload[0x0d] = (byte) 0x99;
		payload[0x0e] = (byte) 0x88;
		payload[0x0f] = 0x02;
		payload[0x10] = 0x08;

		payload[0x11] = 0x07;
		payload[0x12] = 0x34;

		payload[0x1e] = 0x01;

		payload[0x2d] = 0x01;

		payload[0x30] = (byte) 'I';
		payload[0x31] = (byte) 'R';
		payload[0x32] = (byte) 'C';
		payload[0x33] = (byte) 'o';
		payload[0x34] = (byte) 'n';
		payload[0x35] = (byte) 't';
		payload[0x36] = (byte) 'r';
		payload[0x37] = (byte) 'o';
		payload[0x38] = (byte) 'l';
		payload[0x39] = 0;

		return encodePacket(payload);
	}

	@Override
	protected byte getDeviceType()
	{
		return (byte) 0x65;
	}

	public byte[] getKey()
	{
		byte[] key = new byte[16];

		byte[] payload = getPayload();
		// The key is the 16 bytes at payload offsets 0x04 to 0x13, so a reply payload shorter than
		// 0x14 bytes makes arraycopy throw.
		System.arraycopy(payload, 0x04, key, 0, 16);
		String key2 = "";
		for (int i = 0; i < key.length; i++)
		{
			int b = key[i];
			if (b < 0) b += 256;
			key2 += Integer.toHexString(b) + ", ";
		}

		return key;
	}

	public byte[] getDeviceId()
	{
		byte[] id = new byte[4];
		System.arraycopy(getPayload(), 0x00, id, 0, 4);
		return id;
	}

}
