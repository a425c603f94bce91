/*
 * Builds the outgoing packet that makes a gateway send one IR command. buildPacket gets the
 * encoded timings from encodeCommand, puts them after a 4-byte prefix and hands the result to
 * encodePacket. encodeCommand takes the first source that is set: a stored IR byte sequence, then
 * a CCF string, then timings generated from the remote's IR protocol. The invert flag must be set
 * before the packet is built, because it is read only while the timings are generated.
 */
package ch.cec.ircontrol.broadlink;

import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

public class IrCommandPacket extends BroadlinkCommand {
	
	private IrCommand command;
	private boolean invert = false;
	
	public IrCommandPacket(BroadlinkGateway gateway, IrCommand command) {
		super(gateway);
		this.command = command;
	}
	public void setInvert(boolean invert) {
		this.invert = invert;
	}
	
	
	@Override
	protected byte[] buildPacket() {
		// Always passes false, so this path uses getTimings and never getSequenceTimings; the flag
		// is there for callers that build timing sequences.
		byte[] timings = encodeCommand(this.command, false);
		// Byte 0 is 2 and bytes 1 to 3 stay zero. If encodeCommand returns an empty array, the
		// payload is just these 4 bytes.
		byte[] payload = new byte[timings.length + 4];
		payload[0] = 2;
		System.arraycopy(timings, 0, payload, 4, timings.length);
		
		return encodePacket(payload);
	}
	
	public byte[] encodeCommand(IrCommand command, boolean callFromTimingSequence) {
		// A stored sequence is returned as it is, with no re-encoding, and it wins over a CCF
		// string or protocol settings.
		if (command.getIrSequence() != null && command.getIrSequence().length > 0)
			return command.getIrSequence();

		if (command.getCcf() != null && command.getCcf().length() > 0)
			return TimingEncoder.encodeTimings(command.getCcf());
		
		Device2 device = (Device2)command.getRemote();
		ControlRegistry registry = ControlRegistry.getInstance();
		IrProtocol section = registry.getSection(device.getProtocol());
		if (section != null) {
			section.load();
			// -1 stands for "no subdevice" when the protocol timings are requested.
			int address = -1;
			if (command.getSubdevice() != null)
				address = command.getSubdevice();
			String timings;
			if (callFromTimingSequence)
				timings = section.getSequenceTimings(command.getDevice(), address, command.getFunction(), command.getExtras(), invert ? 1 : 0);
			else
				timings = section.getTimings(command.getDevice(), address, command.getFunction(), command.getExtras(), invert ? 1 : 0);
			
			return TimingEncoder.encodeTimings(timings);
		}
		else {
			Log.logError("IR Protocol not found ", LogCategory.CONFIGURATION);
			// Callers get an empty array rather than an exception, so the send still goes ahead
			// with no timings.
			return new byte[0];
		}
	}

	@Override
	protected byte getDeviceType() {
		return 0x6a;
	}
	
	public IrCommand getCommand() {
		return command;
	}

}
