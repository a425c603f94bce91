/*
 * Builds the edit form for an OpenHabDevice, with read-only Name and UID fields filled from a
 * thing picked in a dialog of the gateway's sorted things. The editor's callback is cast to
 * OpenHabGateway. syncGateway blocks its calling thread for up to 15 s, polling every 200 ms while
 * a pool task loads the gateway's things or checks that the gateway is active. onConfirm and
 * createDevice both take the thing from the UID field. In create mode, onShow generates commands
 * on a pool thread when the device has none.
 */
package ch.cec.ircontrol.openhab;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.setup.dialogs.ValuePickerDialog;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.FormBuilder.FieldType;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.Date;

public class OpenHabDeviceEditor extends DeviceEditor {

	/**
	 * The same object as the base editor's device, cast once here.
	 */
	private OpenHabDevice device4;
	/**
	 * Set by the picker dialog, or by populate on first fill from the device's stored UID.
	 */
	private OpenHabThing selectedThing;
	private EditText nameField;
	private EditText uidField;
	
	public OpenHabDeviceEditor(Device2 device) {
		super(device);
		this.device4 = (OpenHabDevice)device;
	}
	
	private void syncGateway() {
		// An array, so the anonymous task can set the flag that the loop below polls.
		final boolean[] done = new boolean[1];
		done[0] = false;
		final OpenHabGateway gateway = (OpenHabGateway)getCallback();
		if (gateway != null) {
			ThreadPool.execute(new TaskBase() {
				@Override
				public void execute() {
					// If the things are already loaded, only isActive is called; otherwise
					// initialize loads them.
					if (gateway.isThingsLoaded()) {
						gateway.isActive();
					} else {
						gateway.initialize();
					}
				}
				@Override
				public void onFinish() {
					super.onFinish();
					done[0] = true;
				}
			}, "Initialize OpenHab Gateway");
			long time = new Date().getTime();
			// Stops after 15000 ms even if the task has not finished, so callers may see things
			// not yet loaded.
			while (!done[0] && (new Date().getTime()-time)<15000) {
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
			}
		}
	}
	
	@Override
	public void onConfirm() {
		super.onConfirm();
		// The UID text is stored as given, including an empty field.
		device4.setThing(uidField.getText().toString());
	}

	@Override
	public void bind(FormBuilder form) {
		super.bind(form);
		form.addLabel("Name");
		this.nameField = form.addEditText(FieldType.noteditable);
		form.setFieldBackground(nameField, true);
		ImageButton refreshButton = form.addImageButton();

		form.newRow();
			
		form.addLabel("UID");
		this.uidField = form.addEditText(FieldType.noteditable);
		form.newRow();
			
		refreshButton.setOnClickListener(new DebouncedClickListener() {	
			@Override
			public void onSingleClick(View view) {
				final OpenHabGateway gateway = (OpenHabGateway)getCallback();
				Activity activity = IRControlApplication.getCurrentActivity();
				final ValuePickerDialog dialog = new ValuePickerDialog(activity, "Select openHAB Thing", DisplayScaler.scaleValue(300),DisplayScaler.scaleValue(150)) {
					@Override
					public void onConfirm() {
						super.onConfirm();
						selectedThing = (OpenHabThing)getSelectedValue();
						nameField.setText(selectedThing.getLabel());
						uidField.setText(selectedThing.getUid());
					}
				};
				dialog.showDialog();
				// Items are set after showDialog, so the dialog opens before its list is filled
				// in. The gateway is synchronized on a pool thread, as that waits up to 15 s.
				ThreadPool.execute(new TaskBase() {
					@Override
					public void execute() {
						syncGateway();
						final OpenHabThing[] things = gateway.getSortedThings();
						ThreadPool.executeOnUiThread(new TaskBase() {
							@Override
							public void execute() {
								dialog.addItems(things);
							}
						});
					}
				}, "Load openHAB Things");
			}
		});
	}
	
	@Override
	public void populate() {
		super.populate();
		// Runs syncGateway on the calling thread, so populate can block for up to 15 s.
		syncGateway();
		OpenHabGateway g = ((OpenHabGateway)getCallback());
		// A thing already picked in the dialog is kept; the stored UID is looked up only when
		// nothing is selected.
		if (this.selectedThing == null) {
			this.selectedThing = g.getThing(device4.getThing());
			if (this.selectedThing != null) {
				nameField.setText(this.selectedThing.getLabel());
			}
		}
		uidField.setText(device4.getThing());
	}

	@Override
	public Device2 createDevice() {
		OpenHabDevice device = new OpenHabDevice();
		device.setGatewayId(getCallback().getGatewayId());
		// The thing is stored by the UID from the field, as onConfirm stores it.
		device.setThing(uidField.getText().toString());
		device.setId(getIdText());
		return device;
	}

	public void generateCommands() {
		ThreadPool.execute(new TaskBase() {
			@Override
			public void execute() {
				// Replaces all commands with those the gateway builds for the thing named in the
				// UID field.
				device4.clearCommands();
				OpenHabGateway callback = (OpenHabGateway)getCallback();
				for (ItemCommand command : callback.buildCommands(device4, callback.getThing(uidField.getText().toString()))) {
					device4.addCommand(command);
				}
			}
			}, "OpenHab Device Command Generator");
	}

	public OpenHabThing getSelectedThing() {
		return selectedThing;
	}

	@Override
	public void onShow() {
		super.onShow();
		// Commands are generated only when creating a device that has none, so existing commands
		// are never overwritten here.
		if (SetupMode.create.equals(getEditState())) {
			if (device4.getCommands().length == 0) {
				generateCommands();
			}
		}
	}
}
