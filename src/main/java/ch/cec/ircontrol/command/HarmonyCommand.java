package ch.cec.ircontrol.command;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

/**
 * A function of a device on a Harmony hub. The harmony name is the function name of the hub and
 * is kept in XML as harmony.name; the label is the hub's action text for it, looked up at run
 * time and not saved. The action that triggers a send is attached so the gateway can tell a
 * press from a hold, like SonyCommand does with its frame.
 */
public class HarmonyCommand extends Command {

	private String harmonyName;
	private String label;
	private IrAction state;

	public HarmonyCommand(Device2 remote) {
		super(remote);
	}

	public HarmonyCommand(Device2 remote, Node node) {
		super(remote, node);
		// Without harmony.name the name stays null and toXmlFields leaves the element out.
		if (XmlUtils.hasValue(node, "harmony.name", String.class)) {
			harmonyName = XmlUtils.getString(node, "harmony.name");
		}
	}

	@Override
	public Action createModel() {
		// The model is an IrAction for the device's gateway and this command's id.
		return new IrAction(getRemote().getGatewayId(), getCommandId());
	}

	@Override
	public String toXmlFields(String indent) {
		String result = super.toXmlFields(indent);
		if (harmonyName != null) {
			// The label is not written; only the harmony name is saved.
			result += indent + "<harmony.name>" + StringUtils.escape(harmonyName) + "</harmony.name>\n\r";
		}
		return result;
	}

	@Override
	public void copyTo(Command target) {
		super.copyTo(target);
		if (target instanceof HarmonyCommand) {
			HarmonyCommand other = (HarmonyCommand) target;
			other.harmonyName = harmonyName;
			// The attached action is not copied, so a copy starts without one: it reports ready,
			// complete and open as false, and valid as true.
			other.label = label;
		}
	}

	@Override
	public Command copy() {
		HarmonyCommand copy = new HarmonyCommand(getRemote());
		copyTo(copy);
		return copy;
	}

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public EditableItem getEditItem() {
		return new CommandEditor2(this);
	}

	public String getHarmonyName() {
		return harmonyName;
	}

	public void setHarmonyName(String harmonyName) {
		this.harmonyName = harmonyName;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setCommandName(String name) {
		// The command name is stored as the command id.
		setCommandId(name);
	}

	/**
	 * Attaches the action that triggers the send.
	 */
	public void setDevice(IrAction state) {
		this.state = state;
	}

	/**
	 * The action is held: the gateway waits for its end.
	 */
	public boolean isDeviceReady() {
		if (state != null) {
			// Each of these checks reads the attached action at the moment it is called; nothing
			// is cached here.
			return state.isTimedMode();
		}
		return false;
	}

	/**
	 * The action repeats: the gateway sends holds until its end.
	 */
	public boolean isSetupComplete() {
		if (state != null) {
			return state.isComplexMode();
		}
		return false;
	}

	/**
	 * A hold was asked for since the last call; this consumes it.
	 */
	public boolean isDeviceOpen() {
		if (state != null) {
			return state.consumePending();
		}
		return false;
	}

	/**
	 * The action has ended; without an action there is nothing to wait for.
	 */
	public boolean isDeviceValid() {
		if (state != null) {
			return state.isFinished();
		}
		return true;
	}
}
