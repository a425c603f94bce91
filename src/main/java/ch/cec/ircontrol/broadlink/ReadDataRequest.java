/*
 * Requests the captured signal with command byte 4. isSuccess looks for zero at byte 0x22 of the
 * frame before decryption. getData then returns the decrypted payload without its first four
 * bytes, or null when the payload has 16 bytes or fewer.
 */
package ch.cec.ircontrol.broadlink;

public class ReadDataRequest extends BroadlinkCommand
{
	public ReadDataRequest(BroadlinkGateway device)
	{
		super(device);
	}

	private boolean hasLongPayload()
	{
		byte[]payload = getPayload();
		return payload != null && payload.length > 16;
	}

	@Override
	protected byte[] buildPacket()
	{
		byte[]pck = new byte[16];
		pck[0] = 4;
		return encodePacket(pck);
	}

	@Override
	protected byte getDeviceType()
	{
		return 0x6A;
	}

	public boolean isSuccess()
	{
		byte[]raw = getRawReply();
		return raw!= null && raw.length >= 0x16 && raw[0x22] == 0x00;
	}


	public byte[] getData()
	{
		if(!isSuccess() || !hasLongPayload())
			return null;
		byte[]d = getPayload();
		// A 32-byte payload, for example, yields 28 bytes copied from index 4.
		byte[]result = new byte[d.length - 4];
		System.arraycopy(d, 4, result, 0, d.length - 4);
		return result;
	}

}
