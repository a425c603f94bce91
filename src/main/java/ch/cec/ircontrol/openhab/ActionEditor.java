/*
 * Edits an openHAB value action through a form with three rows: device, command and value. bind()
 * builds the fields and their picker dialogs, populate() copies the action into them,
 * isInputValid() checks them and onConfirm() writes them back. bind() must run first, because the
 * other methods use the fields it creates. A text watcher on the command field resolves the
 * matching ItemCommand and enables the value field only when that command has a type.
 */
package ch.cec.ircontrol.openhab;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.HasDeviceField;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.CommandSelectDialog;
import ch.cec.ircontrol.setup.dialogs.DeviceListDialog;
import ch.cec.ircontrol.widget.DisplayScaler;

public class ActionEditor extends ch.cec.ircontrol.action.ActionEditor implements HasDeviceField {

    /**
     * The action being edited; onConfirm() writes into it directly.
     */
    private ValueAction action;
    private EditText deviceEdit;
    private ImageButton deviceButton;
    private EditText commandEdit;
    private ImageButton commandButton;
    /**
     * The ItemCommand matching the command text. It stays null until the dialog sets it or the
     * text watcher resolves it, and it decides whether a value is required.
     */
    private ItemCommand selectedCommand;
    private EditText valueEdit;

    public ActionEditor(ValueAction value) {
        super(value);
        action = value;
    }

    @Override
    public String getLabel(int width) {
        // Width 0 gives the device name and width 1 the command name; any other width is left to
        // the base editor.
        if (width == 0) {
            return action.getDevice();
        }
        if (width == 1) {
            return action.getCommand();
        }
        return super.getLabel(width);
    }

    @Override
    public void onConfirm() {
        super.onConfirm();
        // Empty fields are skipped, so clearing a field keeps the action's earlier value rather
        // than erasing it.
        if (deviceEdit.getText() != null && deviceEdit.getText().length() > 0) {
            action.setDevice(deviceEdit.getText().toString());
        }

        if (commandEdit.getText() != null && commandEdit.getText().length() > 0) {
            action.setCommand(commandEdit.getText().toString());
        }

        if (valueEdit.getText() != null && valueEdit.getText().length() > 0) {
            action.setValue(valueEdit.getText().toString());
        }

    }

    @Override
    public void bind(final FormBuilder builder) {
        builder.addLabel("openHAB Device");
        deviceEdit = builder.addEditText(FormBuilder.FieldType.id);
        builder.setFieldBackground(deviceEdit, true);
        deviceButton = builder.addImageButton();
        builder.newRow();
        // The picker offers only OpenHabDevice entries and fills the field with the chosen
        // device's gateway id.
        deviceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                Activity activity = IRControlApplication.getCurrentActivity();
                final DeviceListDialog dialog = new DeviceListDialog(activity, DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(135)) {
                    @Override
                    public void onConfirm() {
                        super.onConfirm();
                        deviceEdit.setText(getSelectedDevice().getGatewayId());
                    }
                };
                dialog.setDeviceStore(getManager());
                dialog.showDialog();
                dialog.loadDevices(new Class[]{OpenHabDevice.class});
            }
        });

        builder.addLabel("Command");
        commandEdit = builder.addEditText(FormBuilder.FieldType.id);
        builder.setFieldBackground(commandEdit, true);
        commandButton = builder.addImageButton();
        builder.newRow();
        commandButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                Activity activity = IRControlApplication.getCurrentActivity();
                final CommandSelectDialog dialog = new CommandSelectDialog(activity, DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(133)) {
                    @Override
                    public void onConfirm() {
                        super.onConfirm();
                        commandEdit.setText(getSelectedCommand().getCommandId());
                        // Remembers the chosen command so the text watcher and isInputValid() can check
                        // its type without a lookup.
                        selectedCommand = (ItemCommand) getSelectedCommand();
                    }
                };
                dialog.setDeviceStore(getManager());
                dialog.showDialog();
                // Commands are loaded for whatever text is in the device field; the device is
                // passed on only when the setup data knows that name.
                dialog.loadCommands(deviceEdit.getText().toString());
                Device2 device = SetupDataManager.getInstance().findDevice(getDeviceField().getText().toString());
                if (device != null) {
                    dialog.setDevice(device);
                }
            }
        });
        commandEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String newCommand = commandEdit.getText().toString();
                Device2 device;
                // The command is looked up again only when none is cached or its command string
                // differs from the new text; if the device is not found, the previous selection
                // stays.
                if (selectedCommand == null || !selectedCommand.getCommand().equals(newCommand)) {
                    device = SetupDataManager.getInstance().findDevice(getDeviceField().getText().toString());
                    if (device != null) {
                        selectedCommand = (ItemCommand) device.getCommand(newCommand);
                    }
                }

                // Without a typed command the value field is disabled and emptied, so a stale
                // value cannot be confirmed.
                if (selectedCommand == null || selectedCommand.getType() == null) {
                    valueEdit.setEnabled(false);
                    builder.setFieldBackground(valueEdit, false);
                    valueEdit.setText("");
                }
                else {
                    valueEdit.setEnabled(true);
                    builder.setFieldBackground(valueEdit, true);
                }
            }
        });

        builder.addLabel("Value");
        valueEdit = builder.addEditText(FormBuilder.FieldType.text);
        // Starts disabled and is enabled only by the text watcher once a typed command is found.
        valueEdit.setEnabled(false);
        builder.newRow();

        // Called last, so anything the base editor adds comes after the value row.
        super.bind(builder);
    }

    @Override
    public void populate() {
        super.populate();
        if (action.getDevice() != null && action.getDevice().length() > 0) {
            deviceEdit.setText(action.getDevice());
        }
        // The command is set before the value because this setText fires the text watcher. The
        // watcher may clear the value field, and setting the value afterwards keeps the stored
        // value.
        if (action.getCommand() != null && action.getCommand().length() > 0) {
            commandEdit.setText(action.getCommand());
        }
        if (action.getValue() != null && action.getValue().length() > 0) {
            valueEdit.setText(action.getValue());
        }
    }

    @Override
    public boolean isInputValid() {
        if (deviceEdit.getText().length() == 0) {
            return false;
        }

        if (commandEdit.getText().length() == 0) {
            return false;
        }
        // A command that could not be resolved fails validation even if its text is present.
        if (selectedCommand == null) {
            return false;
        }
        if (selectedCommand.getType() != null) {
            if (valueEdit.getText().length() == 0) {
                return false;
            }
        }

        return super.isInputValid();
    }

    @Override
    public EditText getDeviceField() {
        return deviceEdit;
    }
}
