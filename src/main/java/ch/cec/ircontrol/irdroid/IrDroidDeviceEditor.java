/*
 * Adds an IR protocol picker to the UDP device step. bind creates the combo box and fills it from
 * SetupDataManager's languages. populate preselects the device's stored protocol by name, and
 * onConfirm writes the chosen protocol's name back to the device. bind must run before onConfirm,
 * selectProtocol, getProtocol and getSelectedText, because these use protocolSpinner without a
 * null check.
 */
package ch.cec.ircontrol.irdroid;

import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.device.UdpDeviceGateway;
import ch.cec.ircontrol.device.UdpDeviceStep;
import ch.cec.ircontrol.setup.SetupDataManager;

/**
 * Device editor step for IRDroid extension
 * 
 * Shows a combo box for selecting the used protocol for the device.
 * Only known protocols will be offered in the list.
 * 
 *
 */
public class IrDroidDeviceEditor extends UdpDeviceStep {
	
	public IrDroidDeviceEditor(IrDroidDevice device) {
		super(device);
	}

	private ComboBox protocolSpinner;

	@Override
	public void onConfirm() {
		super.onConfirm();
		IrProtocol ds = (IrProtocol)protocolSpinner.getSelectedItem();
		// With no selection the protocol becomes "", which IrDroidDevice.headerToXml treats like
		// null.
		if(ds != null)
			getDevice().setProtocol(ds.getName());
		else  
			getDevice().setProtocol("");
	}
	
	public void selectProtocol(IrProtocol item) {
		protocolSpinner.setSelectedItem(item);
	}

	public IrProtocol getProtocol() {
		return (IrProtocol)protocolSpinner.getSelectedItem();
	}
	
	@Override
	public void bind(FormBuilder dialog) {
		super.bind(dialog);
		dialog.addLabel("IR Protocol");
		protocolSpinner=dialog.addSlider();
		
		SetupDataManager manager = SetupDataManager.getInstance();
		protocolSpinner.setInput(manager.getLanguages());
		
		dialog.newRow();
		
	}

	@Override
	public void populate() {
		super.populate();
		  // A null or empty stored protocol, or a name that getLanguage does not resolve, leaves
		  // the combo box selection unchanged.
		  if(getDevice().getProtocol() != null && getDevice().getProtocol().length() != 0) {
	        	SetupDataManager mgr = SetupDataManager.getInstance();
	        	IrProtocol ir = mgr.getLanguage(getDevice().getProtocol());
	        	if(ir != null)protocolSpinner.setSelectedItem(ir);
	      }
	}

	@Override
	public Device2 createDevice() {
		return createGateway();
	}

	@Override
	public UdpDeviceGateway createGateway() {
		IrDroidDevice dev = new IrDroidDevice();
		if(protocolSpinner != null && protocolSpinner.getSelectedItem() != null) {
			// This stores the selected item's toString(), whereas onConfirm stores
			// IrProtocol.getName().
			dev.setProtocol(protocolSpinner.getSelectedItem().toString());
		}
		dev.setId(getIdText());
		dev.setGatewayId(getCallback().getGatewayId());
		// The new gateway device is connected before it is returned to the caller.
		dev.connect();
		return dev;
	}

	@Override
	public Object getModel() {
		return getDevice();
	}
	
	public IrDroidDevice getDevice() {
		return (IrDroidDevice)super.getDevice();
	}

	@Override
	public Device2 getDevice4() {
		return getDevice();
	}

	public String getSelectedText() {
		Object o = protocolSpinner.getSelectedItem();
		return o != null ? o.toString() : null;
	}

}
