/*
 * Edit form for an infrared command, taking either protocol fields (device, subdevice, function,
 * toggle or extras) or a raw ccf code. bind must run first to create the widgets; onShow fills
 * them from the command, canConfirm validates and sets which input group is enabled, and onConfirm
 * writes the values back into the same command. buildCommand instead creates a separate new
 * command from the protocol fields without touching the edited one.
 */
package ch.cec.ircontrol.irblaster;

import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.CommandEditor;
import ch.cec.ircontrol.command.SignalBase;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.FormBuilder.FieldType;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.log.ControlRegistry;

public class IRBlasterCommandEditor extends CommandEditor {
	/**
	 * Created by bind and null until then, so every other method needs bind to have run.
	 */
	protected EditText deviceField;
	protected EditText subdeviceField;
	protected EditText functionField;
	protected TextView extrasLabel;
	protected EditText extrasField;
	protected EditText ccfField;
	protected TextView toggleLabel;
	protected CheckableButton toggleBox;

	/**
	 * The command being edited; onConfirm writes into it directly.
	 */
	private SignalBase command;
	private FormBuilder formBuilder;

	private IRBlasterCommandEditor() {
	}

	protected IRBlasterCommandEditor(SignalBase command) {
		super(command);
		this.command = command;
	}

	/**
	 * The two input groups exclude each other. Typing "5" into device makes hasProtocolData true
	 * and disables ccf, while typing a ccf code disables all protocol fields. Both groups are
	 * enabled only when all are empty. If both already hold values, for example when loaded from
	 * the command, both groups end up disabled.
	 */
	private void updateEnabledState() {
		boolean hasProtocolData = deviceField.getText().length() > 0
                || subdeviceField.getText().length() > 0
				|| functionField.getText().length() > 0
				|| toggleBox.isChecked();
        boolean hasCcf = ccfField.getText().length()> 0;
		deviceField.setEnabled(!hasCcf);
		subdeviceField.setEnabled(!hasCcf);
		functionField.setEnabled(!hasCcf);
		toggleBox.setEnabled(!hasCcf);
		extrasField.setEnabled(!hasCcf);
		// Extras are cleared while a ccf code is present, so onConfirm then saves null extras.
		if(hasCcf && extrasField.getText().length() > 0){
			extrasField.setText("");
		}
		ccfField.setEnabled(!hasProtocolData);
	}

	@Override
	public void onConfirm() {
		super.onConfirm();
		// Empty number fields map to null, not zero.
		if (deviceField.getText().length() == 0) {
			command.setDevice((Integer) null);
		} else {
			command.setDevice(Integer.parseInt(deviceField.getText().toString()));
			// Setting a device number also clears any stored raw IR byte sequence on the command.
			command.setIrSequence((byte[]) null);
		}
		if (subdeviceField.getText().length() == 0) {
			command.setSubdevice((Integer) null);
		} else {
			command.setSubdevice(Integer.parseInt(subdeviceField.getText().toString()));
		}
		if (functionField.getText().length() == 0) {
			command.setFunction((Integer) null);
		} else {
			command.setFunction(Integer.parseInt(functionField.getText().toString()));
		}
		command.setExtras(extrasField.getText().length() == 0 ? null : extrasField.getText().toString());
		command.setToggle(toggleBox.isChecked());
		// ccf is stored even when empty, as an empty string.
		command.setCcf(ccfField.getText().toString());

	}

	@Override
	public void bind(FormBuilder formBuilder) {
		this.formBuilder = formBuilder;
		super.bind(formBuilder);
		formBuilder.addLabel("Device");
		deviceField = formBuilder.addEditText(FieldType.number);
		deviceField.setInputType(InputType.TYPE_CLASS_NUMBER);
		// The digit-only listener rejects signs and separators, so parsing can fail only on values
		// beyond int range, which canConfirm catches through isParsable.
		deviceField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		formBuilder.newRow();
		formBuilder.addLabel("Subdevice");
		subdeviceField = formBuilder.addEditText(FieldType.number);
		subdeviceField.setInputType(InputType.TYPE_CLASS_NUMBER);
		subdeviceField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		formBuilder.newRow();
		formBuilder.addLabel("Function");
		functionField = formBuilder.addEditText(FieldType.number);
		functionField.setInputType(InputType.TYPE_CLASS_NUMBER);
		functionField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		formBuilder.newRow();

		// The extras field starts hidden; showExtras swaps it in where the toggle is when the
		// device's protocol defines extras.
		extrasLabel = formBuilder.addLabel("Extras");
		extrasField = formBuilder.addEditText(FieldType.text);
		extrasLabel.setVisibility(View.INVISIBLE);
		extrasField.setVisibility(View.INVISIBLE);
		formBuilder.addVerticalSpace(0);

		toggleLabel = formBuilder.addLabel("Toggle");
		toggleBox =  formBuilder.addCheckBox();
		formBuilder.newRow();

        formBuilder.addLabel(("ccf"));
        ccfField = formBuilder.addEditText(FieldType.ccf);
        formBuilder.newRow();

		// Only an IRBlasterDevice remote carries a protocol id to look up.
		Device2 device = command.getRemote();
		if(device instanceof IRBlasterDevice){
			String protocolId = ((IRBlasterDevice)device).getProtocol();
			IrProtocol protocol = ControlRegistry.getInstance().getSection(protocolId);
			if(protocol != null && protocol.getExtras() != null){
				// The protocol's extras text fills the field as a default; onShow replaces it when
				// the command has extras of its own.
				showExtras(protocol.getExtras());
			}
		}

    }

    /**
     * Toggle and extras share a spot in the form. The toggle is only hidden, so toggleBox still
     * exists and onConfirm still saves its checked state.
     */
    protected void showExtras(String extras){
		toggleLabel.setVisibility(View.INVISIBLE);
		toggleBox.setVisibility(View.INVISIBLE);
		extrasLabel.setVisibility(View.VISIBLE);
		extrasField.setVisibility(View.VISIBLE);
		extrasField.setText(extras);
	}

	@Override
	public void onShow() {
		super.onShow();
		if (command.getDevice() != null) {
			deviceField.setText(Integer.toString(command.getDevice()));
		}
		if (command.getSubdevice() != null) {
			subdeviceField.setText(Integer.toString(command.getSubdevice()));
		}
		if (command.getFunction() != null) {
			functionField.setText(Integer.toString(command.getFunction()));
		}
		if (command.getExtras() != null) {
			extrasField.setText(command.getExtras());
		}
		toggleBox.setChecked(command.isToggle());
        ccfField.setText(command.getCcf());

	}

    @Override
    public boolean canConfirm(){
		// Runs on each validation so the enabled state follows every edit check.
		updateEnabledState();
        // Rules: either ccf or device is required, a device requires a function, and any non-empty
        // number field must parse as int. Example: device "1" with an empty function fails, while
        // ccf alone passes these checks.
        if(ccfField.getText().length() == 0 && deviceField.getText().length() == 0){
            return false;
        }
        if(deviceField.getText().length() > 0 && functionField.getText().length() == 0){
            return false;
        }
        if(!isParsable(deviceField) || !isParsable(subdeviceField) || !isParsable(functionField)){
            return false;
        }
        return super.canConfirm();
    }

    /**
     * An empty field counts as parsable because empty fields are saved as null.
     */
    private static boolean isParsable(EditText field){
        if(field.getText().length() == 0){
            return true;
        }
        try {
            Integer.parseInt(field.getText().toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

	public SignalBase buildCommand(){
		// The new command has no remote device. Only device, subdevice, function and the id from
		// getInputText are set, not ccf, toggle or extras.
		SignalBase command = new IRBlasterCommand(null);
		if (deviceField.getText().length() == 0) {
			command.setDevice((Integer) null);
		} else {
			command.setDevice(Integer.parseInt(deviceField.getText().toString()));
		}
		if (subdeviceField.getText().length() == 0) {
			command.setSubdevice((Integer) null);
		} else {
			command.setSubdevice(Integer.parseInt(subdeviceField.getText().toString()));
		}
		if (functionField.getText().length() == 0) {
			command.setFunction((Integer) null);
		} else {
			command.setFunction(Integer.parseInt(functionField.getText().toString()));
		}
		command.setCommandId(getInputText());
		return command;
	}

	@Override
	public Command createCommand() {
		return buildCommand();
	}
}
