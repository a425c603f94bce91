/*
 * Sends command byte 0x1B in a 16-byte payload; LearnController sends it once before polling
 * ReadDataRequest.
 */
package ch.cec.ircontrol.broadlink;

public class LearnStartDataRequest extends BroadlinkCommand
{
	public LearnStartDataRequest(BroadlinkGateway device)
	{
		super(device);
	}

	@Override
	protected byte[] buildPacket()
	{
		byte[]pck = new byte[16];
		pck[0] = 0x1B;
		return encodePacket(pck);
	}

	@Override
	protected byte getDeviceType()
	{
		return 0x6A;
	}

}
