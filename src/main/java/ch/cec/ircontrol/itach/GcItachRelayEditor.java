package ch.cec.ircontrol.itach;

import android.widget.EditText;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.UdpDeviceStep;
import ch.cec.ircontrol.controls.FormBuilder;

/**
 * 
 * Dialog controller to define settings for the iTach Relay device.
 *
 */
public class GcItachRelayEditor extends UdpDeviceStep
{
	private EditText moduleInput;
	private EditText portInput;
	
	/**
	 * Constructor
	 * @param remote The remote device for which the dialog allows to edit settings.
	 */
	public GcItachRelayEditor(GcItachRelayDevice remote)
	{
		super(remote);
	}
	
	/**
	 * Writes the dialog values to the device.
	 */
	@Override
	public void onConfirm()
	{
		super.onConfirm();
		
		// Parsing relies on isValid having rejected empty fields; non-numeric text still throws.
		getDevice().setModule(Integer.parseInt(moduleInput.getText().toString()));				 		
		getDevice().setPort(Integer.parseInt(portInput.getText().toString()));
	}
	
	/**
	 * Fills the form with the user editable controls.
	 */
	@Override
	public void bind(FormBuilder iFieldBuilder)
	{
		super.bind(iFieldBuilder);
		
		iFieldBuilder.addLabel("iTach Module");
		moduleInput = iFieldBuilder.addEditText(FormBuilder.FieldType.number);
		iFieldBuilder.setFieldBackground(moduleInput, true);
		// Defaults of "1" match the device field defaults and are replaced by populate.
		moduleInput.setText("1"); //$NON-NLS-1$
		iFieldBuilder.newRow();
				
		iFieldBuilder.addLabel("iTach Port");
		portInput = iFieldBuilder.addEditText(FormBuilder.FieldType.number);
		iFieldBuilder.setFieldBackground(portInput, true);
		portInput.setText("1"); //$NON-NLS-1$
		iFieldBuilder.newRow();
	}
	
	/**
	 * Populate the UI from the current object attributes.
	 */
	@Override
	public void populate()
	{
		super.populate();
		
		// Overwrites the defaults written by bind, so bind must run first.
		moduleInput.setText(Integer.toString(getDevice().getModule()));
		portInput.setText(Integer.toString(getDevice().getPort()));
	}

	/**
	 * Verify if the dialog can be confirmed.
	 */
	@Override
	public boolean isInputValid()
	{
		// Only empty fields are refused; the numeric input type is all that limits the characters.
		if (moduleInput.getText().length() == 0 || portInput.getText().length() == 0)
			return false;
		
		return super.isInputValid();
	}
		
	/**
	 * Get the model represented in the dialog.
	 */
	public GcItachRelayDevice getDevice()
	{
		// The cast requires the edited device to be a GcItachRelayDevice, as the constructor
		// ensures.
		return (GcItachRelayDevice)super.getDevice();
	}
	
	@Override
	public Object getModel()
	{
		return getDevice();
	}
	
	public Device2 getEditedDevice()
	{
		return(getDevice());
	}
}
