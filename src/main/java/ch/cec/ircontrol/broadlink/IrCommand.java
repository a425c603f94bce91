/*
 * The Broadlink form of SignalBase: it turns a list of pulse durations into the byte sequence
 * stored as its IR sequence. It also returns a fresh copy, built with the same owner, for the
 * copy, duplicate and clone calls.
 */
package ch.cec.ircontrol.broadlink;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.SignalBase;
import ch.cec.ircontrol.controls.EditableItem;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class IrCommand extends SignalBase
{

	public IrCommand(int region, int cluster, int element, boolean registered)
	{
		super(region, cluster, element, registered);
	}

	public IrCommand(ch.cec.ircontrol.device.Device2 owner2)
	{
		super(owner2);
	}

	public IrCommand(ch.cec.ircontrol.device.Device2 remote, Node node)
	{
		super(remote, node);
	}

	@Override
	public void setFromDurations(ArrayList<Long> durations)
	{
		ArrayList<Byte> target = new ArrayList<Byte>();
		for (int i = 0; i < durations.size(); i++)
		{
			// Each duration is scaled by 269/8192 using integer division. A value above 255
			// becomes a zero marker followed by high and low byte: 9000 gives 295 = 0x127, written
			// as 0x00, 0x01, 0x27, while 560 gives the single byte 18.
			long value = (durations.get(i) * 269) / 8192;
			if (value > 255)
			{
				target.add((byte) 0x00);
				target.add((byte) (value >> 8));
				value = value & 0xff;
			}
			target.add((byte) value);

		}
		// The length is taken before the trailing 0x05 is appended, so the count in header bytes 2
		// and 3 (little-endian) leaves that byte out.
		int bytesLen = target.size();
		target.add((byte) 0x05);
		byte[] encoded = new byte[target.size() + 4];
		for (int i = 0; i < target.size(); i++)
		{
			encoded[i + 4] = target.get(i);
		}
		encoded[0] = 0x26; // IR
		encoded[1] = 0;
		encoded[2] = (byte) (bytesLen & 0xff);
		encoded[3] = (byte) (bytesLen >> 8);

		setIrSequence(encoded);
	}

	@Override
	public Command copy()
	{
		return copyCommand();
	}

	@Override
	public SignalBase duplicate()
	{
		return copyCommand();
	}

	@Override
	public Object clone()
	{
		return copyCommand();
	}

	public IrCommand copyCommand()
	{
		IrCommand newControl = new IrCommand(getRemote());
		copyTo(newControl);
		return newControl;
	}

	@Override
	public EditableItem getEditItem()
	{
		return new IrLearnEditor(this);
	}
}
