package ch.cec.ircontrol.irdroid;

import java.util.ArrayList;

import org.w3c.dom.Node;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.SignalBase;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;

/**
 * Command implementation for the IrDroid remote units
 * 
 *
 */
public class IrdroidCommand extends SignalBase {

	public IrdroidCommand(int device, int subdevice, int function,
			boolean isRepeat) {
		super(device, subdevice, function, isRepeat);
	}

	public IrdroidCommand(Device2 remote) {
		super(remote);
	}

	public IrdroidCommand(Device2 remote, Node node) {
		super(remote, node);
	}

	/**
	 * Each duration becomes a big-endian 16-bit count of 23.11 units. Example: 562 / 23.11 = 24.3,
	 * stored as 0x00, 0x18. Durations of about 1,514,514 or more keep only their low 16 bits.
	 */
	@Override
	public void setFromDurations(ArrayList<Long> durations) {
		/*
		 * Convert durations into 2 byte values (MSB, LSB), scaled by 1/23.11
		 */
		byte[] rawData = new byte[durations.size() * 2];

		for (int i = 0; i < durations.size(); i++) {
			long us = durations.get(i);
			us = (int) (us / 23.11);
			rawData[i * 2] = (byte) ((us >> 8) & 0xff); // MSB
			rawData[i * 2 + 1] = (byte) (us & 0xff); // LSB
		}
		setIrSequence(rawData);
	}

	/**
	 * Create a copy of this {@link IrdroidCommand}.
	 * 
	 * @return The created copy.
	 */
	public IrdroidCommand copy22() {
		// The copy keeps the same remote, and copyTo fills in the rest. copy, clone and duplicate
		// all return this.
		IrdroidCommand ret = new IrdroidCommand(getRemote());

		copyTo(ret);
		return ret;
	}

	@Override
	public Command copy() {
		return copy22();
	}

	@Override
	public Object clone() {
		return copy22();
	}

	@Override
	public SignalBase duplicate() {
		return copy22();
	}

	@Override
	public EditableItem getEditItem() {
		return new IrDroidLearnEditor(this);
	}
}
