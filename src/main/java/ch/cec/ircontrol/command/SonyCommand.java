/*
 * A command with a key string, read from the XML node's sony.key field and written back by
 * toXmlFields. An optional IrAction frame, given through setFrame, answers the long-press, repeat,
 * inverted and completion queries; without a frame the first three return false. Copies carry the
 * key and the protocol device but not the frame.
 */
package ch.cec.ircontrol.command;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public class SonyCommand extends Command {

	private String sonyKey;
	private IrAction frame;
	private Device2 protocol;
	
	public SonyCommand(Device2 protocol) {
		super(protocol);
	}

	/**
	 * The key is read only when the node holds a value for it; otherwise it stays null.
	 */
	public SonyCommand(Device2 protocol, Node node) {
		super(protocol, node);
		this.protocol = protocol;
		if  (XmlUtils.hasValue(node, "sony.key", String.class)) {
			sonyKey = XmlUtils.getString(node, "sony.key");
		}
	}
	
	@Override
	public Action createModel() {
		Device2 dev = getTargetDevice();
		// The action is addressed by the target device's id and this command's id.
		return new IrAction(dev.getId(), getCommandId()); 
	}

	@Override
	public String toXmlFields(String padding)
	{
		String s = super.toXmlFields(padding);
		s +=padding + "<sony.key>" + getSonyKey() + "</sony.key>\n\r";
		return s;
	}

	public void setFrame(IrAction frame) {
		this.frame = frame;
	}
	
	public void copyTo(SonyCommand ret) {
		super.copyTo(ret);
		ret.protocol = protocol;
		ret.sonyKey  =sonyKey;
	}

	public String getSonyKey() {
		return sonyKey;
	}
	
	public void setSonyKey(String key) {
		this.sonyKey = key;
	}

	@Override
	public Command copy() {
		return copySonyCommand();
	}

	@Override
	public Object clone() {
		return copySonyCommand();
	}
	
	public boolean isLongPress() {
		if (frame != null) {
			return frame.isTimedMode();
		}
		return false;
	}


	public boolean isRepeat() {
		if (frame != null) {
			return frame.isComplexMode();
		}
		return false;
	}
	
	public boolean isInverted()  {
		if (frame != null) {
			return frame.consumePending();
		}
		return false;
	}
	
	public boolean isComplete() {
		return frame.isFinished();
	}

	/**
	 * Creates a fresh command on the same target device, then lets copyTo fill in the base fields,
	 * protocol and key.
	 */
	public SonyCommand copySonyCommand() {
		SonyCommand ret = new SonyCommand(getTargetDevice());
		copyTo(ret);
		return ret;
	}

	@Override
	public EditableItem getEditItem() {
		return new SonyKeyEditor(this);
	}
}
