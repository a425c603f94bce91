/*
 * Asks whether the device is ready by sending command byte 0x1A. isLearned is true only when byte
 * 4 of the decrypted reply is 0x01, and false when there is no payload or it has four bytes or
 * fewer.
 */
package ch.cec.ircontrol.broadlink;

public class LearnPollRequest extends BroadlinkCommand
{
	public LearnPollRequest(BroadlinkGateway device)
	{
		super(device);
	}

	@Override
	protected byte[] buildPacket()
	{
		byte[]pck = new byte[16];
		pck[0] = 0x1A;
		return encodePacket(pck);
	}

	@Override
	protected byte getDeviceType()
	{
		return 0x6A;
	}
	
	public boolean isLearned()
	{
		byte[]d = getPayload();
		if(d == null || d.length <= 4)
			return false;
		return d[4] == 0x01;
	}
}
