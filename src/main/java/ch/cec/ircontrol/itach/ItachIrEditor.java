package ch.cec.ircontrol.itach;

import android.widget.EditText;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.device.UdpDeviceGateway;
import ch.cec.ircontrol.device.UdpDeviceStep;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.FormBuilder;

/**
 * 
 * Dialog controller to define settings for the iTach IR device.
 *
 */
public class ItachIrEditor extends UdpDeviceStep
{
	private EditText moduleInput;
	private EditText portInput;
	private ComboBox protocolSelector;
	
	/**
	 * Constructor
	 * @param remote The device to edit.
	 */
	public ItachIrEditor(GcItachDevice remote)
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
		
		// Runs after the base confirm; the parse throws NumberFormatException on empty or
		// non-numeric text, so isValid must have passed first.
		getConfig().setModule(Integer.parseInt(moduleInput.getText().toString()));				 		
		getConfig().setPort(Integer.parseInt(portInput.getText().toString()));
		// The cast assumes the combo box holds only IrProtocol items, as set in bind.
		IrProtocol protocol = (IrProtocol)protocolSelector.getSelectedItem();
		
		/*
		 * Save the current selection for the protocol.
		 */
		if (protocol != null)
		{
			getConfig().setProtocol(protocol.getName());
		}
		else
		{
			// An empty name means no protocol; populate skips empty names, so the selector stays
			// unchanged on reload.
			getConfig().setProtocol("");
		}
	}
	
	/**
	 * Select a protocol.
	 * @param protocol Protocol to select.
	 */
	public void selectProtocol(IrProtocol protocol)
	{
		protocolSelector.setSelectedItem(protocol);
	}
	
	/**
	 * Fills the form with the user editable controls.
	 */
	@Override
	public void bind(FormBuilder iFieldBuilder)
	{
		super.bind(iFieldBuilder);
		
		iFieldBuilder.addLabel("iTach Module");
		// Both inputs start at "1", the same default the device fields use, so a new device shows
		// valid values before populate runs.
		moduleInput = iFieldBuilder.addEditText(FormBuilder.FieldType.number);
		iFieldBuilder.setFieldBackground(moduleInput, true);
		moduleInput.setText("1"); //$NON-NLS-1$
		iFieldBuilder.newRow();
				
		iFieldBuilder.addLabel("iTach Port");
		portInput = iFieldBuilder.addEditText(FormBuilder.FieldType.number);
		iFieldBuilder.setFieldBackground(portInput, true);
		portInput.setText("1"); //$NON-NLS-1$
		iFieldBuilder.newRow();

		iFieldBuilder.addLabel("IR Protocol");
		protocolSelector = iFieldBuilder.addSlider();
		// The selector lists the protocols known to the setup data; populate can select only a
		// protocol found there.
		protocolSelector.setInput(SetupDataManager.getInstance().getLanguages());
		iFieldBuilder.newRow();
	}
	
	/**
	 * Populate the UI from the current object attributes.
	 */
	@Override
	public void populate()
	{
		super.populate();
		
		moduleInput.setText(Integer.toString(getConfig().getModule()));
		portInput.setText(Integer.toString(getConfig().getPort()));
		
		// Null and empty names both mean no protocol, so no lookup is done.
		if (getConfig().getProtocol() != null && getConfig().getProtocol().length() != 0)
		{
			IrProtocol protocol = SetupDataManager.getInstance().getLanguage(getConfig().getProtocol());
			
			// A stored name with no matching protocol leaves the previous selection in place.
			if (protocol != null)
				protocolSelector.setSelectedItem(protocol);
		}
	}
	
	/**
	 * Verify if the dialog can be confirmed.
	 */
	@Override
	public boolean isInputValid()
	{
		// Only empty text is rejected here; non-numeric or out-of-range text still reaches
		// Integer.parseInt.
		if (moduleInput.getText().length() == 0 || portInput.getText().length() == 0)
			return false;
		
		return super.isInputValid();
	}
	
	/**
	 * Create the device using the dialog values.
	 */
	@Override
	public Device2 createDevice()
	{
		return createGateway();
	}

	/**
	 * Create the device using the dialog values.
	 */
	@Override
	public UdpDeviceGateway createGateway()
	{
		GcItachDevice device = new GcItachDevice();

		device.setModule(Integer.parseInt(moduleInput.getText().toString()));				 		
		device.setPort(Integer.parseInt(portInput.getText().toString()));
		
		// Stores the item's toString, while onConfirm stores IrProtocol.getName; both must give
		// the same text for lookups to match.
		if (protocolSelector != null && protocolSelector.getSelectedItem() != null)
		{
			device.setProtocol(protocolSelector.getSelectedItem().toString());
		}
		
		device.setId(getIdText());
		device.setGatewayId(getCallback().getGatewayId());
		// The new gateway is connected before it is returned, so callers receive a live device.
		device.connect();
		
		return device;
	}
	
	/**
	 * Get the model represented in the dialog.
	 */
	public GcItachDevice getConfig()
	{
		return (GcItachDevice)super.getDevice();
	}
	
	/**
	 * Get the name of the selected protocol.
	 * @return Selected protocol name. Null if the selection is not valid.
	 */
	public String getProtocolName()
	{
		Object item = protocolSelector.getSelectedItem();
		
		if (item != null)
			return item.toString();
		else
			return null;
	}
	
	@Override
	public Object getModel()
	{
		return getConfig();
	}
	
	public Device2 getEditedDevice()
	{
		return getConfig();
	}
}
