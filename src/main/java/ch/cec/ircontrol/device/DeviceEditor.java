/*
 * Abstract form editor for a Device2 that handles only the ID field; subclasses supply
 * createDevice. bind creates the field, so it must run before populate, isInputValid, onConfirm,
 * setIdEnabled or getIdText. populate fills the field from the device, and isInputValid checks the
 * entered id against the device registry. onConfirm releases the device, then writes the field
 * text back as its id. The edit state is kept on the device itself.
 */
package ch.cec.ircontrol.device;

import android.widget.EditText;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupMode;

public abstract class DeviceEditor implements EditableItem {

	private Device2 device;
	private Gateway callback;
	/**
	 * While null, getDeviceManager falls back to the SetupDataManager singleton.
	 */
	private Registry deviceManager;
	protected EditText idField;

	public DeviceEditor(Device2 device) {
		this.device = device;
	}

	@Override
	public void onConfirm() {
		// The device is released first, and only then does it receive the id typed into the field.
		commitDevice();
		this.device.setId(this.idField.getText().toString());
	}

	public void copyPropertyNames(Device2 newDevice) {
		// Adds a copy of every command of the edited device to newDevice, leaving the originals
		// untouched.
		Command[] commands = device.getCommands();
		for(Command command: commands) {
			newDevice.addCommand(command.copy());
		}
	}

	public void setIdEnabled(boolean enabled) {
		idField.setEnabled(enabled);
		if (enabled) {
			idField.setBackgroundResource(R.drawable.simpleeditmark);
		} else {
			idField.setBackgroundResource(R.drawable.simpleedit);
		}
	}
	
	@Override
	public void bind(FormBuilder form) {
		form.addLabel("ID");
		idField = form.addEditText(FormBuilder.FieldType.id);
		// The id can only be typed when creating a device. In any other mode the field is
		// disabled, so isInputValid accepts it without a lookup.
		if (getEditState() != SetupMode.create) {
			idField.setEnabled(false);
		} else {
		    form.setFieldBackground(idField, true);
		}
		form.newRow();
	}

	public void setCallback(Gateway gateway) {
		this.callback = gateway;
	}
	
	public void setDeviceManager(Registry deviceManager) {
		this.deviceManager = deviceManager;
	}
	
	public void onShow() {
	}

	public abstract Device2 createDevice();

	@Override
	public SetupMode getEditState() {
		return getDevice().getSetupMode();
	}

	@Override
	public Object getModel() {
		return getDevice();
	}
	
	public Device2 getDevice() {
		return device;
	}

	public Device2 getDevice4() {
		return device;
	}
	
	public void commitDevice() {
		this.device.release();
	}
	
	public Gateway getCallback() {
		return callback;
	}

	@Override
	public void populate() {
		idField.setText(device.getId());
	}

	// Accepts a locked id field, or an entered id not taken by another device
	@Override
	public boolean isInputValid() {
		if(!idField.isEnabled()) {
			return true;
		}
		
		// Empty text falls through and fails validation.
		if(idField.length() > 0) {
			Device2 existingDevice = getDeviceManager().findDevice(idField.getText().toString());
			// The edited device may keep its own id.
			if(existingDevice == null || existingDevice.equals(device)) {
				return true;
			}
		} 
		
		return false;
	}

	public String getIdText() {
		return idField.getText().toString();
	}

	public Registry getDeviceManager() {
		// A manager set through setDeviceManager takes precedence over the singleton.
		if (this.deviceManager == null) {
			return SetupDataManager.getInstance();
		} else {
			return deviceManager;
		}
	}

	@Override
	public void setEditState(SetupMode mode) {
		getDevice().setSetupMode(mode);
	}
}
