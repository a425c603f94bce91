/*
 * Builds a setup dialog for sending one IR test command through whichever gateway was handed in.
 * fillContent lays out the rows for IP, protocol, device, subdevice, function and extras.
 * setGateway may be called before or after it, and fills the read-only IP field for network
 * gateways. The Send button and the function "add" button both call sendTestCommand. That method
 * reads the fields in a ThreadPool task, builds the device and signal pair that matches the
 * gateway's class, and hands both to gateway.handle.
 */
package ch.cec.ircontrol.command;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.broadlink.BroadlinkDevice;
import ch.cec.ircontrol.broadlink.BroadlinkGateway;
import ch.cec.ircontrol.broadlink.IrCommand;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.device.IrTransDevice;
import ch.cec.ircontrol.gateway.CommandHandler;
import ch.cec.ircontrol.gateway.IRTransGateway;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.irblaster.IRBlasterCommand;
import ch.cec.ircontrol.irblaster.IRBlasterDevice;
import ch.cec.ircontrol.irblaster.IRBlasterGateway;
import ch.cec.ircontrol.irdroid.IrDroidDevice;
import ch.cec.ircontrol.irdroid.IrDroidGateway;
import ch.cec.ircontrol.irdroid.IrdroidCommand;
import ch.cec.ircontrol.itach.GcIrSignal;
import ch.cec.ircontrol.itach.GcItachDevice;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;

public class IrTestSetupPanel extends DialogView {
	private EditText ipField;
	private ComboBox protocolSelector;
	private EditText deviceField;
	private EditText subdeviceField;
	private EditText functionField;
	private EditText extrasField;
	/**
	 * Where test commands go; while it is null, sendTestCommand falls through to the final else
	 * and sends nothing.
	 */
	private CommandHandler gateway;

	public IrTestSetupPanel(Activity context, int left, int top, int width,	int height) {
		super(context, left, top, width, height);
	}

	@Override
	public void fillContent(RelativeLayout page, Object params) {
		// Three columns per row: label, input and an optional button, at scaled widths 150, 200
		// and 80.
		FormBuilder form = new FormBuilder(page, 3);
		form.setColumnWidths(new int[]{DisplayScaler.scaleValue(150),
				DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(80)});
		form.setTopOffset(DisplayScaler.scaleValue(20));
		form.addLabel("IP");
		ipField = form.addEditText(FormBuilder.FieldType.text);
		// The IP is display only; it is filled from the gateway, not typed.
		ipField.setEnabled(false);
		form.newRow();
		// Covers a gateway set before the form existed; with no gateway yet, the field stays empty
		// until setGateway fills it.
		if (gateway != null) {
			if (gateway instanceof NetworkGateway) {
				ipField.setText(((NetworkGateway) gateway).resolveIp());
			}
			else ipField.setText("-");
		}
		form.addLabel("Protocol");
		protocolSelector = form.addSlider();
		protocolSelector.setInput(SetupDataManager.getInstance().getLanguages());
		form.newRow();
		// Picking a protocol replaces the extras text with that protocol's defaults, so typed
		// extras are lost on each switch; the field is editable only when defaults exist.
		protocolSelector.addSelectionListener(new ComboBox.SelectionListener() {
			@Override
			public void onSelectionChanged(Object newValue, int newPosition) {
				IrProtocol selectedItem = (IrProtocol) newValue;
				if (selectedItem != null) {
					extrasField.setEnabled(!StringUtils.isEmpty(selectedItem
									.getDefaultExtras()));
					extrasField.setText(selectedItem.getDefaultExtras());
				}
			}
		});
		form.addLabel("Device");
		deviceField = form.addEditText(FormBuilder.FieldType.number);
		form.newRow();
		form.addLabel("Subdevice");
		subdeviceField = form.addEditText(FormBuilder.FieldType.number);
		form.newRow();
		form.addLabel("Function");
		functionField = form.addEditText(FormBuilder.FieldType.number);
		ImageButton functionButton = form.addImageButton();
		functionButton.setBackgroundResource(R.drawable.add);
		functionButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				String text = functionField.getText().toString();
				if (text != null & text.length() > 0) {
					// Steps to the next function code and sends it at once, e.g. "12" becomes "13"
					// and code 13 is transmitted, so codes can be walked one click at a time.
					int i = Integer.parseInt(text) + 1;
					String string = Integer.toString(i);
					functionField.setText(string);
					sendTestCommand();
				}
			}
		});
		form.newRow();
		form.addLabel("Extra");
		extrasField = form.addEditText(FormBuilder.FieldType.text);
		form.newRow();
		// The Send button is added straight to the container rather than as a form cell, so it is
		// placed by hand.
		ShiftButton shiftButton =  new ShiftButton(form.getContainer().getContext());
		shiftButton.setShiftedText("Send", 16);
		shiftButton.setBackgroundResource(R.drawable.setupbutton);
		RelativeLayout.LayoutParams saveButtonLayoutParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(60));
		// The top margin uses the form's current offset, which puts the button below the last row
		// added.
		saveButtonLayoutParams.setMargins(DisplayScaler.scaleValue(13), form.getTopOffset(), 0, 0);
		shiftButton.setLayoutParams(saveButtonLayoutParams);
		form.getContainer().addView(shiftButton);
		shiftButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				sendTestCommand();
			}
		});
	}

	/**
	 * The null check covers calls made before fillContent; unlike fillContent, a non-network
	 * gateway leaves the IP text unchanged here.
	 */
	public void setGateway(CommandHandler gateway) {
		this.gateway = gateway;
		if (ipField != null && gateway instanceof NetworkGateway) {
			ipField.setText(((NetworkGateway) gateway).resolveIp());
		}
	}
	
	private void sendTestCommand() {
		// The field values are read inside the task at the moment it runs, not when the button was
		// clicked.
		ThreadPool.execute(new TaskBase() {
			@Override
			public void execute() {
				// An empty field becomes -1, which marks it as unset.
				int device = -1;
				if (deviceField.getText().length() > 0) { 
					device = Integer.parseInt(deviceField.getText().toString());
				}
				int subdevice = -1;
				if (subdeviceField.getText().length() > 0) { 
					subdevice = Integer.parseInt(subdeviceField.getText().toString());
				}
				int function = -1;
				if (functionField.getText().length() > 0) { 
					function = Integer.parseInt(functionField.getText().toString());
				}
				IrProtocol protocol = (IrProtocol) protocolSelector.getSelectedItem();
				// Device, function and a protocol are required; subdevice may stay -1 and is
				// passed on as is, e.g. device 5, blank subdevice, function 12 gives a signal (5,
				// -1, 12).
				if (protocol == null || device < 0 || function < 0) return;
				Device2 device2 = null;
				SignalBase signal = null;
				// Each branch pairs the device class with the signal class of the gateway's family
				// and copies the protocol name onto the device; extras are set only when the field
				// is non-empty.
				if (gateway instanceof IRTransGateway) {
					IrTransDevice irtransdevice = new IrTransDevice();
					device2 = irtransdevice;
					irtransdevice.setProtocol(protocol.getName());
					// In this branch the signal gets no setRemote call, unlike the other branches,
					// so its remote stays null.
					signal = new SignalBase(device, subdevice, function, false);
					if (extrasField.getText().length() > 0) {
						signal.setExtras(extrasField.getText().toString());
					}
				}
				else if (gateway instanceof BroadlinkGateway) {
					// Qualified in full because the Device2 imported from the device package has
					// the same simple name.
					ch.cec.ircontrol.broadlink.Device2 broadlinkdevice = new ch.cec.ircontrol.broadlink.Device2();
					device2 = broadlinkdevice;
					broadlinkdevice.setProtocol(protocol.getName());
					IrCommand command = new IrCommand(device, subdevice, function, false);
					signal = command;
					command.setRemote(device2);
					if (extrasField.getText().length() > 0) {
						command.setExtras(extrasField.getText().toString()); 
					}
				}
				else if (gateway instanceof IrDroidGateway) {
					IrDroidDevice irdroiddevice = new IrDroidDevice();
					device2 = irdroiddevice;
					irdroiddevice.setProtocol(protocol.getName());
					IrdroidCommand irdroidcommand = new IrdroidCommand(device, subdevice, function, false);
					signal = irdroidcommand;
					irdroidcommand.setRemote(device2);
					if (extrasField.getText().length() > 0) {
						irdroidcommand.setExtras(extrasField.getText().toString()); 
					}
				}
				else if (gateway instanceof ItachGateway) {
					GcItachDevice gcitachdevice = new GcItachDevice();
					device2 = gcitachdevice;
					gcitachdevice.setProtocol(protocol.getName());
					GcIrSignal gcirsignal = new GcIrSignal(device, subdevice, function, false);
					signal = gcirsignal;
					gcirsignal.setRemote(device2);
					if (extrasField.getText().length() > 0) {
						gcirsignal.setExtras(extrasField.getText().toString()); 
					}
				}
				else if (gateway instanceof IRBlasterGateway) {
					IRBlasterDevice blasterdevice = new IRBlasterDevice();
					device2 = blasterdevice;
					blasterdevice.setProtocol(protocol.getName());
					IRBlasterCommand irblastercommand = new IRBlasterCommand(device, subdevice, function, false);
					signal = irblastercommand;
					irblastercommand.setRemote(device2);
					if (extrasField.getText().length() > 0) {
						irblastercommand.setExtras(extrasField.getText().toString()); 
					}
				}
				else {
					// Gateways of any other class send nothing.
					return;
				}
				gateway.handle(device2, signal);
			}
		}, "Send IR Test Command");
	}
}
