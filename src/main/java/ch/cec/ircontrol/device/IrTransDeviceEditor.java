/*
 * Setup form for an IR device with optional device and subdevice numbers and a protocol chosen
 * from the setup data's language list. bind builds the three fields, populate fills them from the
 * device and isInputValid checks them. The values go either into the edited device in onConfirm or
 * into a fresh device from buildDevice. An empty number field stands for no value, and no selected
 * protocol becomes an empty name.
 */
package ch.cec.ircontrol.device;

import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.setup.SetupDataManager;

public class IrTransDeviceEditor extends DeviceEditor {

    private ComboBox protocolSpinner;
    private EditText deviceField;
    private EditText subdeviceField;

    public IrTransDeviceEditor(IrTransDevice device) {
        super(device);
    }

    /**
     * Builds a separate device from the form without changing the edited one; it relies on
     * isInputValid having passed, since a number beyond int range makes parseInt throw.
     */
    public IrTransDevice buildDevice() {
        IrTransDevice device = new IrTransDevice();
        device.setGatewayId(getCallback().getGatewayId());
        device.setId(getIdText());
        if (deviceField.getText().length() == 0) {
            device.setDevice(null);
        } else {
            device.setDevice(Integer.valueOf(Integer.parseInt(deviceField.getText().toString())));
        }
        if (subdeviceField.getText().length() == 0) {
            device.setSubdevice(null);
        } else {
            device.setSubdevice(Integer.valueOf(Integer.parseInt(subdeviceField.getText().toString())));
        }
        IrProtocol gatewayItem = (IrProtocol) protocolSpinner.getSelectedItem();
        if (gatewayItem != null) {
            device.setProtocol(gatewayItem.getName());
        } else {
            device.setProtocol("");
        }
        return device;
    }

    @Override
    public void onConfirm() {
        super.onConfirm();
        // Writes the same values as buildDevice, but into the edited device, after the common
        // fields are confirmed.
        int l = deviceField.getText().length();
        if (l == 0) {
            getIrTransDevice().setDevice(null);
        } else {
            getIrTransDevice().setDevice(Integer.valueOf(Integer.parseInt(deviceField.getText().toString())));
        }
        int intSub = subdeviceField.getText().length();
        if (intSub == 0) {
            getIrTransDevice().setSubdevice(null);
        } else {
            getIrTransDevice().setSubdevice(Integer.valueOf(Integer.parseInt(subdeviceField.getText().toString())));
        }
        IrProtocol selected = (IrProtocol) protocolSpinner.getSelectedItem();
        if (selected != null) {
            getIrTransDevice().setProtocol(selected.getName());
        } else {
            getIrTransDevice().setProtocol("");
        }
    }

    public void selectProtocol(IrProtocol item) {
        protocolSpinner.setSelectedItem(item);
    }

    @Override
    public void bind(FormBuilder fb) {
        super.bind(fb);
        fb.addLabel("Device");
        deviceField = fb.addEditText(FormBuilder.FieldType.number);
        // Input type 2 is the numeric class, and the key listener accepts only digits, so no sign
        // or decimal point can be typed and parsing can fail only on overflow.
        deviceField.setInputType(2);
        deviceField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        fb.newRow();
        fb.addLabel("Subdevice");
        subdeviceField = fb.addEditText(FormBuilder.FieldType.number);
        subdeviceField.setInputType(2);
        subdeviceField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        fb.newRow();
        fb.addLabel("IR Protocol");
        protocolSpinner = fb.addSlider();
        // Items are IrProtocol objects; buildDevice and onConfirm cast the selection back and
        // store its name.
        protocolSpinner.setInput(SetupDataManager.getInstance().getLanguages());
        fb.newRow();
    }

    @Override
    public void populate() {
        // Null numbers leave their fields untouched, and a protocol name not found in the setup
        // data leaves the slider's current choice.
        super.populate();
        if (getIrTransDevice().getDevice() != null) {
            deviceField.setText(Integer.toString(getIrTransDevice().getDevice().intValue()));
        }
        if (getIrTransDevice().getSubdevice() != null) {
            subdeviceField.setText(Integer.toString(getIrTransDevice().getSubdevice().intValue()));
        }
        if (getIrTransDevice().getProtocol() != null && getIrTransDevice().getProtocol().length() != 0) {
            IrProtocol selectedItem = SetupDataManager.getInstance().getLanguage(getIrTransDevice().getProtocol());
            if (selectedItem != null)
                protocolSpinner.setSelectedItem(selectedItem);
        }
    }

    @Override
    public boolean isInputValid() {
        // a subdevice is only valid together with a device number
        if (subdeviceField.getText().length() > 0 && deviceField.getText().length() == 0)
            return false;
        // a number too large for an int can't be stored
        try {
            // Only digits can be typed, so for example "3000000000" gets here, but it exceeds
            // 2147483647, so parsing fails and the form is invalid.
            if (deviceField.getText().length() > 0)
                Integer.parseInt(deviceField.getText().toString());
            if (subdeviceField.getText().length() > 0)
                Integer.parseInt(subdeviceField.getText().toString());
        } catch (NumberFormatException e) {
            return false;
        }
        return super.isInputValid();
    }

    @Override
    public Device2 createDevice() {
        return buildDevice();
    }

    public IrTransDevice getIrTransDevice() {
        // Casts the superclass's device; getDevice4 below returns the same object typed for this
        // editor.
        return (IrTransDevice) super.getDevice4();
    }

    @Override
    public Device2 getDevice4() {
        return getIrTransDevice();
    }

    public String getSelectedProtocolName() {
        Object selected = protocolSpinner.getSelectedItem();
        // Uses the item's toString, whereas buildDevice and onConfirm store IrProtocol.getName.
        return selected == null ? null : selected.toString();
    }

    @Override
    public Object getModel() {
        return getIrTransDevice();
    }

}
