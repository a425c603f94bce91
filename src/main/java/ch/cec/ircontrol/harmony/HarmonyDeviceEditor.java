/*
 * Edit form for a HarmonyDevice that adds a Harmony device id field and a browse button. Browse
 * finds the gateway named by the callback and opens a HarmonyDevicePicker with a progress
 * indicator. It initializes the gateway on a pool thread and hands the device list to the picker
 * through post. Confirming a pick copies its "id" attribute into the field and commits. onShow
 * starts a background task that loads the device config and adds the gateway's actions as
 * commands. onConfirm writes the field back to the device.
 */
package ch.cec.ircontrol.harmony;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.command.HarmonyCommand;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.List;

public class HarmonyDeviceEditor extends DeviceEditor {
	private EditText deviceIdField;
	private ImageButton browseButton;
	private HarmonyDevice device;
	
	public HarmonyDeviceEditor(HarmonyDevice device) {
		super(device);
		this.device = device;
	}

	@Override
	public void onConfirm() {
		super.onConfirm();
		getHarmonyDevice().setDeviceId(deviceIdField.getText().toString());
	}
	
	@Override
	public void populate() {
		super.populate();
		deviceIdField.setText(getHarmonyDevice().getDeviceId());
	}

	public boolean isInputValid() {
		// An empty device id makes the form invalid before the superclass checks run.
		if (deviceIdField.getText().length() == 0) {
			return false;
		}
		return super.isInputValid();
	}
	
	@Override
	public void bind(FormBuilder form) {
		super.bind(form);
		
		form.addLabel("Harmony Device ID"); //$NON-NLS-1$
		deviceIdField = form.addTextInput(""); //$NON-NLS-1$
		form.setFieldBackground(deviceIdField, true);
		
		browseButton = form.addImageButton();
		browseButton.setOnClickListener(new DebouncedClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				// The callback's id is used as the gateway id.
				String gwId = HarmonyDeviceEditor.this.getCallback().getId();
				final HarmonyGateway gateway = getDeviceManager().findGatewayOfType(gwId, HarmonyGateway.class);
				if (gateway == null) {
					return;
				}
				
				final Activity myActivity = IRControlApplication.getCurrentActivity();
				final HarmonyDevicePicker picker = new HarmonyDevicePicker(myActivity,  
						DisplayScaler.scaleValue(400),
						DisplayScaler.scaleValue(200),
						DisplayScaler.scaleValue(520),
						DisplayScaler.scaleValue(400)) {

					@Override
					public void onConfirm() {
						JsonObjectNode dev = getSeectedDevice();
						super.onConfirm();
						deviceIdField.setText(dev.getAttribute("id"));
						
						commitDevice();
					}
					
				};
				// The progress indicator stays visible until the posted runnable has set the
				// picker's input.
				picker.getProgress().setVisibility(View.VISIBLE);
				picker.showDialog();
				ThreadPool.execute(new TaskBase() {
					@Override
					public void execute() {
						gateway.initialize();
						try {
							// Waits 200 ms after gateway initialization before the device list is
							// read.
							Thread.sleep(200L);
						} catch (Exception ignored) { }
						// The picker's input and visibility are changed inside the posted Runnable
						// rather than on the pool thread.
						picker.post(new Runnable() {
							@Override
							public void run() {
								picker.setInput(gateway.getDevices());
								picker.getProgress().setVisibility(View.INVISIBLE);
							}
						});
					}
				}, "Initialize Harmony Gateway"); //$NON-NLS-1$
			}
		});
		form.newRow();
	}
	
	@Override
	public void onShow() {
		super.onShow();
		saveSelection();
	}

	private void saveSelection() {
		// The callback must be a HarmonyGateway, or the cast throws.
		final HarmonyGateway gateway = (HarmonyGateway)getCallback();
		final String deviceId = deviceIdField.getText().toString();
		ThreadPool.execute(new TaskBase() {
			@Override
			public void execute() {
				gateway.initialize();
				// device.initialize only schedules loadConfig. The actions from getDeviceActions
				// are then added one by one through addCommand.
				device.initialize(deviceId);
				
				HarmonyCommand[] commands = gateway.getDeviceActions(device, deviceId);
				for (HarmonyCommand action : commands) {
					device.addCommand(action);
				}
			}
		}, "Initialize Harmony Gateway"); //$NON-NLS-1$
	}

	public HarmonyDevice getHarmonyDevice() {
		return (HarmonyDevice)super.getDevice();
	}
	
	@Override
	public Device2 getDevice() {
		return getHarmonyDevice();
	}
	
	public String getDeviceIdText() {
		return deviceIdField.getText().toString();
	}
	
	@Override
	public Device2 createDevice() {
		return createHarmonyDevice();
	}
	
	/**
	 * Builds a new device bound to the callback gateway, taking its device id from the field and
	 * its own id from the id text. initialize starts loading its config.
	 */
	public HarmonyDevice createHarmonyDevice() {
		HarmonyDevice result = new HarmonyDevice();
		HarmonyGateway gateway = (HarmonyGateway)getCallback();
		result.setGatewayId(gateway.getId());
		result.setDeviceId(deviceIdField.getText().toString());
		result.setId(getIdText());
		result.initialize(deviceIdField.getText().toString());
		return result;
	}
	
	@Override
	public Object getModel() {
		return getHarmonyDevice();
	}
}
