/*
 * Sends an already prepared IR byte sequence: it copies the sequence after a 4-byte prefix (byte 0
 * set to 2), as IrCommandPacket does, and has encodePacket wrap it.
 */
package ch.cec.ircontrol.broadlink;

public class TimingPacket extends BroadlinkCommand {
	
	private IrSequenceCommand payload2;

	public TimingPacket(BroadlinkGateway gateway, IrSequenceCommand payload) {
		super(gateway);
		payload2 = payload;	
	}

	@Override
	protected byte[] buildPacket() {
		byte[] timingSequence = payload2.getSequence();
		byte[] payload = new byte[timingSequence.length + 4];
		payload[0] = 2;
		System.arraycopy(timingSequence, 0, payload, 4, timingSequence.length);

		return encodePacket(payload);

	}

	@Override
	protected byte getDeviceType() {
		return 0x6a;
	}


}
