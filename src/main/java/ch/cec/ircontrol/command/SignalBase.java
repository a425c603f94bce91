/*
 * Models an IR command whose signal is held in one of three forms: a raw byte sequence, a CCF text
 * string, or numeric device/subdevice/function codes with optional extras and a toggle flag. The
 * XML constructor reads these forms from a node. toXmlFields writes back only the first form
 * present, checking sequence, then CCF, then codes. duplicate, copy and clone all go through
 * copyTo. setFromDurations turns pulse timings into a CCF string. The state queries delegate to an
 * IrAction supplied through setTransmitState.
 */
package ch.cec.ircontrol.command;

import android.util.Base64;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrTransDevice;
import ch.cec.ircontrol.irdb.IrCode;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class SignalBase extends Command {
	private String ccf;
	private byte[] irSequence;
	/**
	 * Integer rather than int, so null means "not given" for device, subdevice and function.
	 */
	private Integer device;
	private Integer subdevice;
	private Integer function;
	private String extras;
	private boolean toggle = false;
	/**
	 * Null until setTransmitState is called.
	 */
	private IrAction transmitState;

	/**
	 * Leaves every signal field empty; duplicate fills them afterwards through copyTo.
	 */
	public SignalBase(Device2 remote) {
		super(remote);
	} 

	public SignalBase(int device, int subdevice, int function, boolean bToggle) {
		// No remote here; callers attach one later with setRemote.
		super(null);
		this.device = device;
		this.subdevice = subdevice;
		this.function = function;
		this.toggle = bToggle;
	}
	
	public SignalBase(Device2 remote, Node node) {
		super(remote, node);
		if (XmlUtils.hasValue(node, "irsequence", String.class)) {
			irSequence = Base64.decode(XmlUtils.getString(node, "irsequence"), Base64.DEFAULT);
		}
		if (XmlUtils.hasValue(node, "ccf", String.class)) {
			ccf = XmlUtils.getString(node, "ccf");
		}
		// Device, subdevice, extras and toggle are read only when a function is stored; without
		// one, the codes form is ignored.
		if (XmlUtils.hasValue(node, "function", Integer.class)) {
			if (XmlUtils.hasValue(node, "device", Integer.class)) {
				device = XmlUtils.getInteger(node, "device");
			}
			if (XmlUtils.hasValue(node, "subdevice", Integer.class)) {
				subdevice = XmlUtils.getInteger(node, "subdevice");
			}
			function = XmlUtils.getInteger(node, "function");
			if (XmlUtils.hasValue(node, "extras", String.class)) {
				extras = XmlUtils.getString(node, "extras");
			}
			if (XmlUtils.hasValue(node, "toggle", String.class)
					&& "true".equals(XmlUtils.getString(node, "toggle"))) {
				toggle = true;
			}
		} else if (remote instanceof IrTransDevice) {
			IrTransDevice device = (IrTransDevice) remote;
			if (device.getDevice() != null) {
				this.device = device.getDevice();
			}
			if (device.getSubdevice() != null) {
				this.subdevice = device.getSubdevice();
			}
		}
	}

	@Override
	public Action createModel() {
		Device2 remote = getRemote();
		// Needs a remote, since its id keys the action.
		return new IrAction(remote.getId(), getCommandId());
	}

	@Override
	public Command copy() {
		return duplicate();
	}

	@Override
	public Object clone() {
		return duplicate();
	}

	public SignalBase duplicate() {
		SignalBase copy = new SignalBase(getRemote());
		copyTo(copy);
		return copy;
	}

	@Override
	public void copyTo(Command target) {
		super.copyTo(target);
		if (target instanceof SignalBase) {
			SignalBase commandTarget = (SignalBase) target;
			// The byte array is shared, not copied, so changing its contents affects both objects.
			commandTarget.irSequence = irSequence;
			commandTarget.ccf = ccf;
			commandTarget.device = device;
			commandTarget.subdevice = subdevice;
			commandTarget.function = function;
			commandTarget.extras = extras;
			commandTarget.toggle = toggle;
		}
	}

	@Override
	public EditableItem getEditItem() {
		return new LearnEditor(this);
	}

	@Override
	public String toXmlFields(String indent) {
		String text = super.toXmlFields(indent);
		// Only one form is written: a sequence wins over CCF, and CCF wins over codes; an empty
		// sequence or CCF counts as absent.
		if (irSequence != null && irSequence.length > 0) {
			text += indent + "<irsequence>"
					+ Base64.encodeToString(irSequence, Base64.DEFAULT)
					+ "</irsequence>\n\r";
		} else if (getCcf() != null && getCcf().length() > 0) {
			text += indent + "<ccf>" + getCcf() + "</ccf>\n\r";
		} else if (getDevice() != null && getFunction() != null) {
			text += indent + "<device>" + getDevice() + "</device>\n\r";
			text += indent + "<subdevice>" + getSubdevice() + "</subdevice>\n\r";
			text +=	indent + "<function>" + getFunction() + "</function>\n\r";

			if (extras != null && extras.length() > 0) {
				text +=	indent + "<extras>" + getExtras() + "</extras>\n\r";
			}
			if (toggle) {
				text += indent + "<toggle>true</toggle>\n\r";
			}
		}
		return text;
	}

	/**
	 * Each state query delegates to the IrAction; isReady, isBusy and isPending report false when
	 * none is set.
	 */
	public boolean isReady() {
		if (transmitState != null) {
			return transmitState.isTimedMode();
		}
		return false;
	}

	public boolean isBusy() {
		if (transmitState != null) {
			return transmitState.isComplexMode();
		}
		return false;
	}

	public boolean isAvailable() {
		return transmitState.isFinished();
	}
	
	public boolean isPending() {
		if (transmitState != null) {
			return transmitState.consumePending();
		}
		return false;
	}

	public void setTransmitState(IrAction transmitState) {
		this.transmitState = transmitState;
	}

	public void setFromDurations(ArrayList<Long> durations) {
		// Durations in microseconds, converted to carrier cycles at 38 kHz
		int Frequency = 38000;
		StringBuffer sequence = new StringBuffer();
		// The header's last field is half the number of durations, i.e. the count of on/off pairs;
		// e.g. 68 durations give 0022.
		sequence.append(String.format("0000 %04X %04X %04X",
				Integer.valueOf(0x6d), Integer.valueOf(0x0000),
				Integer.valueOf(durations.size() / 2)));
		for (int i = 0; i < durations.size(); i++) {
			// The multiplication is done in long and the division truncates, e.g. 560 µs gives
			// 21280000 / 1000000 = 21, written 0015, and 1690 µs gives 64, written 0040.
			sequence.append(String.format(" %04X", Long.valueOf(durations.get(i).longValue()
					* Frequency / 1000000)));
		}
		setCcf(sequence.toString());
	}

	public void loadFrom(IrCode code) {
		// Replaces only the CCF; the byte sequence and numeric codes stay as they were, so
		// toXmlFields still prefers a stored sequence.
		setCcf(code.getHexCode1());
	}

	public boolean isToggle() {
		return toggle;
	}

	public String getCcf() {
		return ccf;
	}

	public void setCcf(String sCcf) {
		ccf = sCcf;
	}

	public byte[] getIrSequence() {
		return irSequence;
	}

	public void setIrSequence(byte[] irSequence) {
		this.irSequence = irSequence;
	}

	public Integer getDevice() {
		return device;
	}

	public void setDevice(Integer device) {
		this.device = device;
	}

	public Integer getSubdevice() {
		return subdevice;
	}

	public void setSubdevice(Integer subdevice) {
		this.subdevice = subdevice;
	}

	public Integer getFunction() {
		return function;
	}

	public void setFunction(Integer function) {
		this.function = function;
	}

	public void setToggle(boolean toggle) {
		this.toggle = toggle;
	}

	public String getExtras() {
		return extras;
	}

	public void setExtras(String extras) {
		this.extras = extras;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof SignalBase) {
			SignalBase base = (SignalBase) other;
			// With no CCF and no sequence the numeric fields are compared. Devices, functions and
			// subdevices match when both are null or equal.
			if ((ccf == null || ccf.length() == 0) && irSequence == null) {
				return java.util.Objects.equals(device, base.device) && java.util.Objects.equals(function, base.function) &&
						((subdevice == null && base.subdevice == null) ||
							(subdevice != null && subdevice.equals(base.subdevice)));
			} else  if (ccf != null) {
				// Here CCF is checked before the byte sequence, which is the reverse of the order
				// toXmlFields uses.
				return ccf.equals(base.ccf);
			} else if (irSequence != null) {
				// Sequences match when their bytes are equal.
				return java.util.Arrays.equals(irSequence, base.irSequence);
			}
		}
		// Objects that are not a SignalBase fall back to Command's equality.
		return super.equals(other);
	}

}
