/*
 * Form that edits one HueActionCommand. bind creates the fields and their picker dialogs, populate
 * loads the action's values into them, isInputValid gates confirmation, and onConfirm writes the
 * fields back. The fields are null until bind has run, so populate, onConfirm and isInputValid
 * depend on it being called first. Text watchers on command, color, hue and saturation call
 * updateFields. It keeps color and hue/saturation mutually exclusive, and it disables every light
 * setting while the command is "getstate".
 */
package ch.cec.ircontrol.hue;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.action.HasDeviceField;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.FormBuilder.FieldType;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.ColorPickerDialog;
import ch.cec.ircontrol.setup.dialogs.DeviceListDialog;
import ch.cec.ircontrol.setup.dialogs.ValuePickerDialog;
import ch.cec.ircontrol.widget.DisplayScaler;

public class HueActionEditor extends ActionEditor implements HasDeviceField {

	private HueActionCommand action;
	private EditText deviceField;
	private EditText commandField;
	private ComboBox stateBox;
	private EditText colorField;
	private EditText hueField;
	private EditText saturationField;
	private EditText brightnessField;
	/**
	 * Re-entry guard: updateFields changes field text, which fires the same watchers that call it.
	 */
	private boolean updating = false;

	public HueActionEditor(HueActionCommand action) {
		super(action);
		this.action = action;
	}
	
	/**
	 * With a color entered, hue and saturation are cleared and disabled. With hue or saturation
	 * entered, color is cleared and disabled. Only when all three are empty are the fields enabled
	 * again. Brightness never takes part in this exclusion.
	 */
	private void updateFields() {		
		if (updating) return;
		updating = true;
		// "getstate" only reads the light, so the state is forced to not_set and every setting is
		// emptied and locked.
		if ("getstate".equals(commandField.getText().toString())) {
			stateBox.setSelectedItem(PowerState.not_set);
			stateBox.setEnabled(false);
			colorField.setText("");
			colorField.setEnabled(false);
			hueField.setText("");
			hueField.setEnabled(false);
			saturationField.setText("");
			saturationField.setEnabled(false);
			brightnessField.setText("");
			brightnessField.setEnabled(false);
		} else {
			if (colorField.getText().length() > 0) {
				// The isEnabled check clears a field only on the first pass, so text the user is
				// typing is not wiped again on later passes.
				if (hueField.isEnabled()) {
					hueField.setEnabled(false);
					hueField.setText("");
				}
				if (saturationField.isEnabled()) {
					saturationField.setEnabled(false);
					saturationField.setText("");
				}
			} else if (hueField.getText().length() > 0 || saturationField.getText().length() > 0) {
				if (colorField.isEnabled()) {
					colorField.setEnabled(false);	
					colorField.setText("");
				}
			} else {
				stateBox.setEnabled(true);
				colorField.setEnabled(true);
				hueField.setEnabled(true);
				saturationField.setEnabled(true);
				brightnessField.setEnabled(true);
			}
		}
		updating = false;
	}

	@Override
	public String getLabel(int index) {
		// Index 0 is the device, 1 the command and 2 the state's label. Any other index is passed
		// to the base class.
		if (index == 0) {
			return action.getDevice();
		} else if (index == 1) {
			return action.getCommand();
		} else if (index == 2) {
			return action.getState() != null ? action.getState().label : null;
		} else {
			return super.getLabel(index);
		}
	}

	@Override
	public void onConfirm() {
		// A blank device or command keeps the action's previous value. State and color are always
		// overwritten, and color may be written as "". Blank hue, saturation or brightness become
		// null, so innerXml drops them.
		super.onConfirm();
		if (deviceField.getText() != null && deviceField.getText().length() > 0) {
			action.setDevice(deviceField.getText().toString());
		}
		if (commandField.getText() != null && commandField.getText().length() > 0) {
			action.setCommand(commandField.getText().toString());
		}
		action.setState((PowerState)stateBox.getSelectedItem());
		action.setColor(colorField.getText().toString());
		if (hueField.getText().length() > 0) {
			action.setHue(Integer.parseInt(hueField.getText().toString()));
		} else {
			action.setHue(null);
		}
		if (saturationField.getText().length() > 0) {
			action.setSaturation(Integer.parseInt(saturationField.getText().toString()));
		} else {
			action.setSaturation(null);
		}
		action.setBrightness(brightnessField.getText().length() > 0 ? Integer.parseInt(brightnessField.getText().toString()) : null);
	}

	@Override
	public void bind(final FormBuilder builder) {
		builder.addLabel("Device");
		deviceField = builder.addEditText(FieldType.id);
		ImageButton deviceButton = builder.addImageButton();
		builder.setFieldBackground(deviceField, true);
		builder.newRow();
		
		deviceButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View view) {
				Activity activity = IRControlApplication.getCurrentActivity();
				DeviceListDialog dialog = new DeviceListDialog(activity, DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(135)) {
					@Override
					public void onConfirm() {
						// A real device is stored by its registry id (getGatewayId); the pseudo
						// entries added below carry their "-selected" or "-all" id as unique id.
						Device2 selected = getSelectedDevice();
						// The pseudo ids end in "-selected" or "-all", the suffixes run2 strips to
						// find the gateway.
						deviceField.setText(selected instanceof HueDevice
								? ((HueDevice) selected).getUniqueId() : selected.getGatewayId());
						super.onConfirm();
					}
				};
				dialog.setDeviceStore(getManager());
				dialog.showDialog();
				// Lists the registered Hue devices. Then, for each HueGateway, two entries are
				// added: "<gatewayId>-selected" and "<gatewayId>-all".
				dialog.loadDevices(new Class[] {HueDevice2.class});
				Gateway[] gateways = SetupDataManager.getInstance().getGateways();
				for (Gateway gateway : gateways) {
					if (gateway instanceof HueGateway) {
						HueDevice device = new HueDevice("Selected Hue Device");
						device.setUniqueId(gateway.getGatewayId() + "-selected");
						device.setGatewayId(gateway.getGatewayId());
						dialog.addDevice(device);
						HueDevice device2 = new HueDevice("All Lights");
						device2.setUniqueId(gateway.getGatewayId() + "-all");
						device2.setGatewayId(gateway.getGatewayId());
						dialog.addDevice(device2);
					}
				}
			}
		});

		builder.addLabel("Command");
		commandField = builder.addEditText(FieldType.id);
		builder.setFieldBackground(commandField, true);
		ImageButton cmdBtn = builder.addImageButton();		
		builder.newRow();
		
		// Unlike the other watchers, this one reacts in onTextChanged rather than
		// afterTextChanged. Both fire on every edit.
		commandField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateFields();				
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}			
			@Override
			public void afterTextChanged(Editable s) {				
			}
		});
		
		cmdBtn.setOnClickListener(new DebouncedClickListener() {			
			@Override
			public void onSingleClick(View arg0) {
				// A registered device offers its own commands. A pseudo id offers only "setstate",
				// the one command run2 carries out for "-all". The two checks are independent.
				Device2 device = SetupDataManager.getInstance().findDeviceOfType(deviceField.getText().toString(), Device2.class);				
				if (device != null) {
				  Activity activity = IRControlApplication.getCurrentActivity();
				  ValuePickerDialog dialog = new ValuePickerDialog(activity, "Select Command", DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(135)) {
						@Override
						public void onConfirm() {
							commandField.setText(getSelectedValue().toString());
							super.onConfirm();
						}
					};
					dialog.showDialog();
					dialog.addItems(device.getCommands());
				}
				if (deviceField.getText().toString().endsWith("-selected") || deviceField.getText().toString().endsWith("-all")) {
					Activity activity = IRControlApplication.getCurrentActivity();
					ValuePickerDialog dialog = new ValuePickerDialog(activity, "Select Command", DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(135)) {
						@Override
						public void onConfirm() {
							commandField.setText(getSelectedValue().toString());
							super.onConfirm();
						}
					};
					dialog.showDialog();
					dialog.addItems(new Object[] {"setstate"});
				}
			}
		});
		
		builder.addLabel("State");
		// Offers every PowerState, not_set included.
		stateBox = builder.addSlider();		
		stateBox.setInput(PowerState.values());
		builder.newRow();
		
		builder.addLabel("Color");
		colorField = builder.addEditText(FieldType.text);
		ImageButton colorBtn = builder.addImageButton();
		builder.newRow();
		
		colorField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				updateFields();
			}
		});		
				
		colorBtn.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View arg0) {
				Activity activity = IRControlApplication.getCurrentActivity();
				ColorPickerDialog dialog = new ColorPickerDialog(activity, DisplayScaler.scaleValue(1000), DisplayScaler.scaleValue(170)) {
					@Override
					public void onConfirm() {
						// Setting the text fires the color watcher, so hue and saturation are
						// locked at once.
						super.onConfirm();
						colorField.setText(getSelectedColor());
					}
				};
				// Opens with the current field text as the starting color.
				dialog.showAsDialog(colorField.getText().toString());
			}
		});
		
		builder.addLabel("Brightness %");
		// Brightness has no watcher, so editing it never locks other fields.
		brightnessField = builder.addEditText(FieldType.number);
		builder.newRow();

		
		builder.addLabel("Color HUE");
		hueField = builder.addEditText(FieldType.number);
		builder.newRow();
		
		hueField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				updateFields();
			}
		});		
		
				
		builder.addLabel("Saturation %");
		saturationField = builder.addEditText(FieldType.number);
		builder.newRow();
		
		saturationField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				updateFields();
			}
		});
		
		super.bind(builder);
	}
	
	@Override
	public void populate() {
		// Each setText fires the watchers, so updateFields runs again as each value is loaded.
		// Device and command are set only when non-empty.
		super.populate();
		if (action.getDevice() != null && action.getDevice().length() > 0) {
			deviceField.setText(action.getDevice());			
		}
		if (action.getCommand() != null && action.getCommand().length() > 0) {
			commandField.setText(action.getCommand());
		}
		// Passed through even when null or not_set.
		stateBox.setSelectedItem(action.getState());
		if (action.getColor() != null) {
			colorField.setText(action.getColor());
		}
		if (action.getHue() != null) {
			hueField.setText(Integer.toString(action.getHue()));
		}
		if (action.getSaturation() != null) {
			saturationField.setText(Integer.toString(action.getSaturation()));
		}
		if (action.getBrightness() != null) {
			brightnessField.setText(Integer.toString(action.getBrightness()));
		}
	}

	@Override
	public boolean isInputValid() {
		// Device and command are required. Brightness may be blank, but a value must lie in
		// 1..100, so 0 and 101 are rejected.
		if (deviceField.getText().length() == 0) return false;
		if (commandField.getText().length() == 0) return false;
		if (stateBox == null) return false;
		if (brightnessField.getText().length() > 0) {
			int value = Integer.parseInt(brightnessField.getText().toString());
			if (value <= 0 || value > 100) return false;
		}
		return super.isInputValid();
	}

	@Override
	public EditText getDeviceField() {
		return deviceField;
	}
}
