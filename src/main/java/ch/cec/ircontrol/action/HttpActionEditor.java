/*
 * Form editor for an HttpAction. bind builds two labeled text fields, device and command, each
 * with a picker button. populate fills the fields from the action, isInputValid requires both to
 * be non-empty, and onConfirm writes non-empty field values back. The device picker lists only
 * HttpDevice entries and puts the chosen device's gateway id into the device field. The command
 * picker loads the commands for whatever text the device field holds when the picker opens.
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
import ch.cec.ircontrol.device.HttpDevice;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.CommandSelectDialog;
import ch.cec.ircontrol.setup.dialogs.DeviceListDialog;

public class HttpActionEditor extends ActionEditor implements HasDeviceField {

	protected EditText deviceField;
	protected ImageButton addDeviceButton;
	private EditText commandField;
	private ImageButton addCommandButton;
	private HttpAction action;

	public HttpActionEditor(HttpAction n) {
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

		// An empty field leaves the action's stored value unchanged rather than clearing it.
		if (deviceField.getText() != null && deviceField.getText().length() > 0)
			action.setDevice(deviceField.getText().toString());

		if (commandField.getText() != null && commandField.getText().length() > 0)
			action.setCommand(commandField.getText().toString());
	}

	@Override
	public void bind(FormBuilder form) {
		form.addLabel("HTTP Device");
		deviceField = form.addEditText(FieldType.id);
		form.setFieldBackground(deviceField, true);
		addDeviceButton = form.addImageButton();
		form.newRow();

		addDeviceButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(final View v) {
				final Activity host = IRControlApplication.getCurrentActivity();
				final DeviceListDialog d = new DeviceListDialog(host, scaleValue(400), scaleValue(135)) {
					@Override
					public void onConfirm() {
						super.onConfirm();
						// The gateway id becomes the device name that onConfirm later stores in
						// the action.
						deviceField.setText(this.getSelectedDevice().getGatewayId());
					}
				};
				d.setDeviceStore(getManager());
				d.showDialog();
				d.loadDevices(HttpDevice.class);
			}
		});

		form.addLabel("HTTP Command");
		commandField = form.addEditText(FieldType.id);
		form.setFieldBackground(commandField, true);
		addCommandButton = form.addImageButton();
		form.newRow();
		addCommandButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(final View v) {
				// show command select dialog
				final Activity d = IRControlApplication.getCurrentActivity();
				final CommandSelectDialog csd = new CommandSelectDialog(d, scaleValue(400), scaleValue(133)) {
					@Override
					public void onConfirm() {
						super.onConfirm();
						commandField.setText(this.getSelectedCommand().getName());
					}
				};
				csd.setDeviceStore(getManager());
				csd.showDialog();

				// show command list for selected item
				String id = deviceField.getText().toString();
				csd.loadCommands(id);

				// Looks the device up through the SetupDataManager singleton; when nothing
				// matches, the dialog gets no device and keeps only the commands loaded by id.
				Device2 device = SetupDataManager.getInstance().findDeviceOfType(getDeviceField().getText().toString(), Device2.class);
				if (device != null)
					csd.setDevice(device);
			}
		});

		super.bind(form);
	}

	@Override
	public void populate() {
		super.populate();
		// A null or empty value leaves the field as it was.
		if (action.getDevice() != null && action.getDevice().length() > 0)
			deviceField.setText(action.getDevice());

		if (action.getCommand() != null && action.getCommand().length() > 0)
			commandField.setText(action.getCommand());
	}

	@Override
	public boolean isInputValid() {
		// The empty-field checks run before the base rules, so an empty field fails whatever those
		// rules say.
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
