/*
 * Sends command byte 0x19 in a 16-byte payload; LearnController sends it first and stops if it is
 * marked failed.
 */
package ch.cec.ircontrol.broadlink;

public class LearnStartRequest extends BroadlinkCommand
{
	public LearnStartRequest(BroadlinkGateway device)
	{
		super(device);
	}

	@Override
	protected byte[] buildPacket()
	{
		byte[]packet = new byte[16];
		packet[0] = 0x19;
		return encodePacket(packet);
	}

	@Override
	protected byte getDeviceType()
	{
		return 0x6A;
	}


}
