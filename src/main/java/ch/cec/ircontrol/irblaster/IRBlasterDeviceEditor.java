/*
 * Setup step for an IR blaster device that adds an IR protocol picker to the UDP device form. bind
 * creates the picker and fills it from SetupDataManager's languages, and onShow preselects the
 * device's current protocol. onConfirm stores the selected protocol's id, or an empty string when
 * nothing is selected. createGateway builds and connects a new device from the form values.
 */
package ch.cec.ircontrol.irblaster;

import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.device.UdpDeviceGateway;
import ch.cec.ircontrol.device.UdpDeviceStep;
import ch.cec.ircontrol.setup.SetupDataManager;

public class IRBlasterDeviceEditor extends UdpDeviceStep
{
    private ComboBox protocolSpinner;

    public IRBlasterDeviceEditor(IRBlasterDevice model) {
        super(model);
    }

    @Override
    public void onConfirm() {
        super.onConfirm();
        // The picker's items are expected to be IrProtocol objects, as the cast requires.
        IrProtocol protocol = (IrProtocol) protocolSpinner.getSelectedItem();
        if (protocol != null) {
            getDevice().setProtocol(protocol.getId());
        } else {
            // An empty string rather than null; headerToXml then writes no protocol element.
            getDevice().setProtocol("");
        }
    }

    @Override
    public void bind(FormBuilder formBuilder) {
        super.bind(formBuilder);
        formBuilder.addLabel("IR Protocol");
        protocolSpinner = formBuilder.addSlider();
        protocolSpinner.setInput(SetupDataManager.getInstance().getLanguages());
        formBuilder.newRow();
    }

    @Override
    public void onShow() {
        super.onShow();
        if (getDevice().getProtocol() != null && getDevice().getProtocol().length() != 0) {
            IrProtocol protocol = SetupDataManager.getInstance().getLanguage(getDevice().getProtocol());
            if (protocol != null)
                protocolSpinner.setSelectedItem(protocol);

        }
    }

	@Override
	public Device2 createDevice() {
		return createGateway();
	}

    @Override
    public UdpDeviceGateway createGateway(){
        IRBlasterDevice irBlaster = new IRBlasterDevice();
        // If bind has not run, the picker is null and the protocol stays unset.
        if (protocolSpinner != null && protocolSpinner.getSelectedItem() != null)
            irBlaster.setProtocol(protocolSpinner.getSelectedItem().toString());
        irBlaster.setId(getIdText());
        irBlaster.setGatewayId(getCallback().getGatewayId());
        // The new device connects right away, before it is returned.
        irBlaster.connect();
        return irBlaster;
    }

	public IRBlasterDevice getDevice() {
		return (IRBlasterDevice)super.getDevice();
	}

	@Override
	public Object getModel() {
		return getDevice();
	}

	public Device2 getDeviceModel() {
		return getDevice();
	}


}
