/*
 * Status query that sends command byte 3 in a 16-byte payload and reads no reply fields beyond
 * what BroadlinkCommand keeps.
 */
package ch.cec.ircontrol.broadlink;

public class StatusRequest extends BroadlinkCommand
{
	public StatusRequest(BroadlinkGateway device)
	{
		super(device);
	}

	@Override
	protected byte[] buildPacket()
	{
		byte[]packet = new byte[16];
		packet[0] = 3;
		return encodePacket(packet);
	}

	@Override
	protected byte getDeviceType()
	{
		return 0x6A;
	}
}
