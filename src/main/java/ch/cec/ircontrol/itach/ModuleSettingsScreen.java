package ch.cec.ircontrol.itach;

import android.widget.EditText;

import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.UdpDeviceStep;

/**
 * 
 * Dialog controller to define settings for the iTach Sensor device: module, port and the
 * optional status notifications (notify port and interval).
 *
 */
public class ModuleSettingsScreen extends UdpDeviceStep
{
	private EditText moduleInput;
	private EditText portInput;
	private EditText notifyPortInput;
	private EditText intervalInput;

	/**
	 * Constructor
	 * @param remote The sensor device for which the dialog allows to edit settings.
	 */
	public ModuleSettingsScreen(GcItachSensorDevice remote)
	{
		super(remote);
	}

	/**
	 * Writes the dialog values to the device. Notifications are set only when both notify port
	 * and interval are given; otherwise they are switched off.
	 */
	@Override
	public void onConfirm()
	{
		super.onConfirm();

		// parseInt relies on isInputValid having required a non-empty module and port. A number
		// too large for an int still throws NumberFormatException.
		getDevice().setModule(Integer.parseInt(moduleInput.getText().toString()));
		getDevice().setPort(Integer.parseInt(portInput.getText().toString()));
		// A notify port without an interval, or the reverse, is discarded and notifications are
		// switched off.
		if (notifyPortInput.getText().length() > 0 && intervalInput.getText().length() > 0)
		{
			getDevice().setNotifySettings(Integer.valueOf(notifyPortInput.getText().toString()),
					Integer.valueOf(intervalInput.getText().toString()));
		}
		else
		{
			getDevice().setNotifySettings(null, null);
		}
	}

	/**
	 * Fills the form with the user editable controls.
	 */
	@Override
	public void bind(FormBuilder form)
	{
		super.bind(form);

		form.addLabel("iTach Module");
		moduleInput = form.addEditText(FormBuilder.FieldType.number);
		form.setFieldBackground(moduleInput, true);
		// Defaults for a new device; populate overwrites them with the device's values.
		moduleInput.setText("1"); //$NON-NLS-1$
		form.newRow();

		form.addLabel("iTach Port");
		portInput = form.addEditText(FormBuilder.FieldType.number);
		form.setFieldBackground(portInput, true);
		portInput.setText("1"); //$NON-NLS-1$
		form.newRow();

		form.addLabel("Notify Port");
		notifyPortInput = form.addEditText(FormBuilder.FieldType.number);
		form.newRow();

		form.addLabel("Notify Interval");
		intervalInput = form.addEditText(FormBuilder.FieldType.number);
		form.newRow();
	}

	/**
	 * Populate the UI from the current object attributes.
	 */
	@Override
	public void populate()
	{
		super.populate();

		moduleInput.setText(Integer.toString(getDevice().getModule()));
		portInput.setText(Integer.toString(getDevice().getPort()));
		// A null notify port or interval shows as empty, so confirming unchanged keeps
		// notifications off.
		notifyPortInput.setText(getDevice().getNotifyPort() != null ? getDevice().getNotifyPort().toString() : "");
		intervalInput.setText(getDevice().getInterval() != null ? getDevice().getInterval().toString() : "");
	}

	/**
	 * Verify if the dialog can be confirmed: module and port are needed.
	 */
	@Override
	public boolean isInputValid()
	{
		if (moduleInput.getText().length() == 0 || portInput.getText().length() == 0)
			return false;

		// The module and port checks run before the checks of UdpDeviceStep.
		return super.isInputValid();
	}

	/**
	 * Get the model represented in the dialog.
	 */
	@Override
	public GcItachSensorDevice getDevice()
	{
		return (GcItachSensorDevice)super.getDevice();
	}

	@Override
	public Object getModel()
	{
		return getDevice();
	}
}
