package ch.cec.ircontrol.action;

import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

/**
 * Action that sends a command to an infrared device found through the control registry; it also
 * tracks a mode plus finished and pending flags.
 */
public class IrAction extends Action implements DeviceCommand {

	private String device;
	private String command;

	/**
	 * Starts as impulse; setTimedMode and setComplexMode switch it.
	 */
	private enum ActionMode {
		impulse,
		timed,
		complex
	};

	private ActionMode mode = ActionMode.impulse;
	private boolean finished;
	private boolean pending;

	public IrAction() {
		// default constructor for XML parser
	}

	public IrAction(String name, String command) {
		super("");
		this.device = name;
		this.command = command;
	}

	/**
	 * A failed read of the child elements disables the action instead of propagating the
	 * exception.
	 */
	public IrAction(Node parent) {
		super(parent);
		try {
			command = XmlUtils.getChildText(parent, "command");
			device = XmlUtils.getChildText(parent, "device");
		} catch (Exception e) {
			setEnabled(false);
		}
	}

	@Override
	public void onEvent(Action event) {
		super.onEvent(event);
		// Only device and command are passed on; mode and flags keep the target's defaults.
		if (event instanceof IrAction) {
			IrAction other = (IrAction) event;
			other.device = getDevice();
			other.command = command;
		}
	}

	@Override
	public Object clone() {
		return duplicate();
	}

	@Override
	public String innerXml(String indent) {
		String ret = super.innerXml(indent);
		String cr = "";
		// A non-empty indent means pretty-printed output, so each element gets its own line break.
		if (indent.length() > 0)
			cr = "\n\r";
		ret += indent + "<device>" + StringUtils.escape(device) + "</device>" + cr;
		ret += indent + "<command>" + StringUtils.escape(command) + "</command>" + cr;
		return ret;
	}

	public void setCommand(String name) {
		command = name;
	}

	@Override
	public void run2() {
		// The device is resolved by id on each run; an unknown id logs a configuration error and
		// sends nothing.
		Device2 ir = ControlRegistry.getInstance().findDevice(getDevice());
		if (ir != null) {
			ir.executeCommand(this, new String[] { command });
		} else
			Log.logError("Invalid device configuration in IRAction " + getDevice() + "/" + command, LogCategory.CONFIGURATION);
	}

	@Override
	public void setDevice(String name) {
		device = name;
	}

	@Override
	public String getTypeName() {
		return "IR";
	}

	@Override
	public String getDisplayName() {
		return "Infrared Action";
	}

	@Override
	public Action copy() {
		return duplicate();
	}

	@Override
	public ActionEditor createEditor() {
		return new IrActionEditor(this);
	}

	@Override
	public EditableItem getEditItem() {
		return createEditor();
	}

	/**
	 * Creates a copy with the same parameter settings.
	 * 
	 * @return The copy.
	 */
	public IrAction duplicate() {
		// The new instance starts in impulse mode with both flags cleared, whatever this action's
		// state is.
		IrAction copy = new IrAction(getDevice(), this.command);
		this.onEvent(copy);
		return copy;
	}

	/**
	 * Switches the action to complex mode and resets the finished and pending
	 * flags.
	 */
	public void setComplexMode() {
		// Entering complex mode clears both flags so no earlier state carries over.
		mode = ActionMode.complex;
		finished = false;
		pending = false;
	}

	/**
	 * Synchronized together with consumePending so a set and a clear cannot interleave.
	 */
	public synchronized void markPending() {
		pending = true;
	}

	/**
	 * Returns whether the action was marked pending and clears the flag.
	 */
	public synchronized boolean consumePending() {
		// Returns true once per markPending; later calls return false until it is marked again.
		if (pending) {
			pending = false;
			return true;
		}
		return false;
	}

	/**
	 * @return true if the action works in complex mode.
	 */
	public boolean isComplexMode() {
		return mode == ActionMode.complex;
	}

	/**
	 * Marks the action as finished.
	 */
	public void markFinished() {
		finished = true;
	}

	/**
	 * The action works in the timed mode setting.
	 * 
	 * @return true if in timed mode.
	 */
	public boolean isTimedMode() {
		return mode == ActionMode.timed;
	}

	/**
	 * @return true if the action has been marked as finished.
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * Switches the action to timed mode and resets the finished flag.
	 */
	public void setTimedMode() {
		// Unlike setComplexMode, the pending flag is left as it is.
		mode = ActionMode.timed;
		finished = false;
	}

	@Override
	public String getDevice() {
		return device;
	}

	@Override
	public String getCommand() {
		return command;
	}

}
