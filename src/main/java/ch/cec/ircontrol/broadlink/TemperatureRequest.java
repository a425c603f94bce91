/*
 * Sends command byte 1 and reads the decrypted reply as a temperature, with byte 4 as the whole
 * part and byte 5 as tenths; bytes 22 and 5 give 22.5. A null payload, or one shorter than four
 * bytes, gives 0.0.
 */
package ch.cec.ircontrol.broadlink;

public class TemperatureRequest extends BroadlinkCommand
{
	public TemperatureRequest(BroadlinkGateway device)
	{
		super(device);
	}

	@Override
	protected byte[] buildPacket()
	{
		byte[]pck = new byte[16];
		pck[0] = 1;//REQUEST TEMP
		return encodePacket(pck);
	}

	@Override
	protected byte getDeviceType()
	{
		return 0x6A;
	}

	public float getTemperature()
	{
		byte[] data = getPayload();
		if(data == null || data.length <4)
			return 0.0f;
		return data[4] + (float)data[5] / 10.0f;
	}


}
