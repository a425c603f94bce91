/*
 * Command that holds a learned signal as raw bytes. The bytes are stored in XML as a Base64
 * irsequence element and become an IrAction on the device's gateway when the command is modelled.
 * Editing it opens a LearnController.
 */
package ch.cec.ircontrol.broadlink;

import android.util.Base64;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public class IrSequenceCommand extends Command
{
	private byte[]sequence;
	
	public IrSequenceCommand(Device2 remote)
	{
		super(remote);
	}
	
	public IrSequenceCommand(Device2 remote, Node xmlData)
	{
		super(remote, xmlData);
		// When the element is absent, sequence stays null.
		if(XmlUtils.hasElement(xmlData, "irsequence", String.class))
		{
			sequence = Base64.decode(XmlUtils.readString(xmlData, "irsequence"), Base64.DEFAULT);
		}
	}
	
	@Override
	public Action createModel()
	{		
		Device2 r = getRemote();
		return new IrAction(r.getGatewayId(), this.getCommandId());
	}
	
	@Override
	public String toXmlFields(String indent)
	{
		final String IR_SEQ = "irsequence";
		String result = super.toXmlFields(indent);
		// A null or empty sequence writes no element, which matches the constructor leaving
		// sequence null when the element is missing. Each element written ends with a newline and
		// a carriage return.
		if(sequence != null && sequence.length > 0)
			result += indent+"<"+IR_SEQ+">"+Base64.encodeToString(sequence, Base64.DEFAULT)+"</"+IR_SEQ+">"+'\n'+'\r';
		return result;
	}
	
	public void copyTo(IrSequenceCommand target)
	{
		super.copyTo(target);
		// The array is shared rather than copied, so a later in-place change to it shows in both
		// commands.
		target.sequence = this.sequence;
	}
	
	
	public void setSequence(byte[]sequence)
	{
		this.sequence = sequence;
	}
	
	public byte[]getSequence()
	{
		return this.sequence;
	}

	@Override
	public Command copy()
	{
		return copy2();
	}
	
	@Override
	public Object clone()
	{
		return copy2();
	}
	
	/**
	 * Builds the new object on the same remote and then copies the fields, so both copy and clone
	 * return an IrSequenceCommand sharing this sequence array.
	 */
	public IrSequenceCommand copy2()
	{
		IrSequenceCommand result = new IrSequenceCommand(this.getRemote());
		this.copyTo(result);
		return result;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if(o instanceof IrSequenceCommand)
		{
			IrSequenceCommand cmd = (IrSequenceCommand) o;
			return (this.sequence != null && this.sequence.equals(cmd.sequence));
		}
		return super.equals(o);
	}

	@Override
	public EditableItem getEditItem() 
	{
		// The learn editor writes the learned bytes back through setSequence when it is confirmed.
		return new LearnController(this);
	}

}
