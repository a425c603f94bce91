/*
 * Builds the editing form for a Chromecast action: a device id field, a command id field and a
 * value field, the first two with picker dialogs. A text watcher on the command field looks the
 * command up on the device named in the device field. It enables the value field only for commands
 * that carry a volume. populate fills the fields from the action, isInputValid checks them, and
 * onConfirm writes them back.
 */
package ch.cec.ircontrol.chromecast;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.action.HasDeviceField;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.CommandSelectDialog;
import ch.cec.ircontrol.setup.dialogs.DeviceListDialog;
import ch.cec.ircontrol.widget.DisplayScaler;

public class ChromecastActionEditor extends ActionEditor implements HasDeviceField {

	private EditText deviceInput;
	private EditText commandInput;
	private EditText valueInput;
	private ImageButton commandButton;
	private ImageButton deviceButton;
	private ChromecastAction action;
	/**
	 * The command resolved by the command field's watcher; isInputValid refuses the form while it
	 * is null.
	 */
	private ChromecastCommand selectedCommand;

	public ChromecastActionEditor(Action theAction) {
		super(theAction);
		action = (ChromecastAction)theAction;
	}

	/**
	 * Only non-empty fields are written, so a field left blank keeps the action's previous device,
	 * command or value.
	 */
	@Override
	public void onConfirm() {
		super.onConfirm();
		if ( deviceInput.getText() != null && deviceInput.getText().length() > 0) {
			action.setDevice(deviceInput.getText().toString());
		}
		if (commandInput.getText() != null && commandInput.getText().length() > 0) {
			action.setCommand(commandInput.getText().toString());
		}
		if ( valueInput.getText() != null && valueInput.getText().length() > 0) {
			action.setValue(valueInput.getText().toString());
		}		
		
	}

	@Override
	public void bind(final FormBuilder theBuilder) {
		theBuilder.addLabel("Chromecast Device");
		deviceInput = theBuilder.addEditText(FormBuilder.FieldType.id);		
		theBuilder.setFieldBackground(deviceInput,true);		
		deviceButton = theBuilder.addImageButton();
		theBuilder.newRow();
		// The device picker lists only ChromecastDevice entries and puts the chosen device's
		// gateway id into the device field.
		deviceButton.setOnClickListener(new DebouncedClickListener() {
			
			@Override
			public void onSingleClick(View theV) {
				Activity activity = IRControlApplication.getCurrentActivity();
				DeviceListDialog dialog = new DeviceListDialog(activity, DisplayScaler.scaleValue(400),DisplayScaler.scaleValue(135)) {					
					@Override
					public void onConfirm() {
						super.onConfirm();
						deviceInput.setText(getSelectedDevice().getGatewayId());
						
					}

				};
				dialog.setDeviceStore(getManager());
				dialog.showDialog();
				dialog.loadDevices(new Class[]{ChromecastDevice.class});
							
			}
		});		
		theBuilder.addLabel("Command");
		commandInput = theBuilder.addEditText(FormBuilder.FieldType.id);		
		theBuilder.setFieldBackground(commandInput,true);
		commandButton = theBuilder.addImageButton();	
		theBuilder.newRow();
		// The command picker loads the commands for the id in the device field and, when that id
		// resolves to a device, passes the device too.
		commandButton.setOnClickListener(new DebouncedClickListener() {
			
			@Override
			public void onSingleClick(View theV) {
				Activity activity = IRControlApplication.getCurrentActivity();
				CommandSelectDialog dialog = new CommandSelectDialog(activity, DisplayScaler.scaleValue(400),DisplayScaler.scaleValue(133)) {
					@Override
					public void onConfirm() {
						super.onConfirm();
						commandInput.setText(getSelectedCommand().getCommandId());
						
					}
				};
				dialog.setDeviceStore(getManager());
				dialog.showDialog();
				dialog.loadCommands(deviceInput.getText().toString());
				Device2 device = SetupDataManager.getInstance().findDevice(getDeviceField().getText().toString());
				if (device != null) {
					dialog.setDevice(device);
				}
										
			}
		});
		commandInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
								
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
							
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				String commandId = commandInput.getText().toString();
				// The lookup is repeated only when the typed id differs from the resolved command,
				// and it needs the device field filled first; if no device matches, the earlier
				// selection is kept.
				if (selectedCommand == null || ( ! selectedCommand.getCommandId().equals(commandId))) {
					Device2 device = SetupDataManager.getInstance().findDevice(getDeviceField().getText().toString());
					if (device != null) {
						selectedCommand = (ChromecastCommand) device.findCommand(commandId);
					}					
				}
					
				// Only commands flagged hasVolume, such as the volume command a ChromecastDevice
				// registers, enable the value field; any other command disables and empties it.
				if (selectedCommand != null && selectedCommand.hasVolume()) {
					valueInput.setEnabled(true);
					theBuilder.setFieldBackground(valueInput,true);
				} else {
					valueInput.setEnabled(false);
					theBuilder.setFieldBackground(valueInput,false);
					valueInput.setText("");
				}
				
			}
		});
		
		theBuilder.addLabel("Value");		
		valueInput = theBuilder.addEditText(FormBuilder.FieldType.text);		
		// Stays disabled until the command watcher finds a volume command.
		valueInput.setEnabled(false);
		theBuilder.newRow();
		super.bind(theBuilder);
		
	}

	@Override
	public void populate() {
		super.populate();
		// Device is filled before command because setting the command text fires the watcher,
		// which finds the command through the device field; value comes last, once the watcher has
		// enabled its field.
		if (action.getDevice() != null && action.getDevice().length() > 0) {
			deviceInput.setText(action.getDevice());
		}
		if (action.getCommand() != null && action.getCommand().length() > 0) {
			commandInput.setText(action.getCommand());
		}
		if (action.getValue() != null && action.getValue().length() > 0) {
			valueInput.setText(action.getValue());
		}
		
	}
	@Override
	public boolean isInputValid() {
		if (deviceInput.getText().length() == 0) {
			return false;
		}
		if (commandInput.getText().length() == 0) {
			return false;
		}
		if (selectedCommand == null) {
			return false;
		}
		// For example the volume command with an empty value field fails here, while play passes
		// on with no value.
		if (selectedCommand.hasVolume() && valueInput.getText().length() == 0) {
			return false;
		}
		
		
		return super.isInputValid();
	}

	@Override
	public EditText getDeviceField() {		
		return deviceInput;
	}
	
	

}
