/*
 * Form editor for a MyStromAction with device and command fields, each with a picker button. The
 * device picker lists only PowerSwitchDevice entries and writes the chosen gateway id. The command
 * picker is filled with the commands of the power switch device that matches the device field's
 * text, if there is one. populate writes both action values into the fields unconditionally,
 * isInputValid requires both fields to be non-empty, and onConfirm stores them as they are.
 */
package ch.cec.ircontrol.action;

import static ch.cec.ircontrol.widget.DisplayScaler.scaleValue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.FormBuilder.FieldType;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.DeviceListDialog;
import ch.cec.ircontrol.setup.dialogs.ValuePickerDialog;

public class MyStromActionEditor extends ActionEditor implements HasDeviceField {

	private EditText deviceField;
	private EditText commandField;
	private MyStromAction action;

	public MyStromActionEditor(MyStromAction n) {
		super(n);
		action = n;
	}

	@Override
	public String getLabel(int row) {
		// Row 0 shows the device and row 1 the command; other rows fall back to the base editor.
		if (row == 0)
			return action.getDevice();
		if (row == 1)
			return action.getCommand();
		else
			return super.getLabel(row);
	}

	@Override
	public void onConfirm() {
		super.onConfirm();
		// Both fields are stored as they are, even when empty; isInputValid refuses empty fields.
		action.setDevice(deviceField.getText().toString());
		action.setCommand(commandField.getText().toString());
	}

	@Override
	public void bind(FormBuilder form) {
		form.addLabel("Device");
		deviceField = form.addEditText(FieldType.id);
		final ImageButton add = form.addImageButton();
		form.setFieldBackground(deviceField, true);
		form.newRow();
		add.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(final View v) {
				final Activity host = IRControlApplication.getCurrentActivity();
				final DeviceListDialog d = new DeviceListDialog(host, scaleValue(400), scaleValue(135)) {
					@Override
					public void onConfirm() {
						// The field is set before the dialog's own confirm runs.
						deviceField.setText(this.getSelectedDevice().getGatewayId());
						super.onConfirm();
					}
				};
				d.setDeviceStore(getManager());
				d.showDialog();
				// Only power switch devices are offered here, not every Device2.
				d.loadDevices(ch.cec.ircontrol.devices.PowerSwitchDevice.class);
			}
		});

		form.addLabel("Command");
		commandField = form.addEditText(FieldType.id);
		form.setFieldBackground(commandField, true);
		final ImageButton btn = form.addImageButton();
		form.newRow();
		btn.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(final View v) {
				// show command select dialog
				final Activity d = IRControlApplication.getCurrentActivity();
				final ValuePickerDialog dev = new ValuePickerDialog(d, "Select Command", scaleValue(400), scaleValue(135)) {
					@Override
					public void onConfirm() {
						commandField.setText(getSelectedValue().toString());
						super.onConfirm();
					}
				};
				dev.showDialog();
				// show command list for selected item
				Device2 device = SetupDataManager.getInstance().findDeviceOfType(deviceField.getText().toString(), ch.cec.ircontrol.devices.PowerSwitchDevice.class);
				if (device != null) {
					// Each command is listed as it comes from the device, and the field later gets
					// its string form.
					dev.addItems(device.getCommands());
				}
			}
		});

		super.bind(form);
	}

	@Override
	public void populate() {
		super.populate();
		// Unlike the HTTP and IR editors, null or empty values are also written into the fields.
		deviceField.setText(action.getDevice());
		commandField.setText(action.getCommand());
	}

	@Override
	public boolean isInputValid() {
		// the input fields must not be empty
		if (deviceField.getText().length() == 0)
			return false;
		if (commandField.getText().length() == 0)
			return false;
		return super.isInputValid();
	}

	@Override
	public EditText getDeviceField() {
		return deviceField;
	}

}
