/*
 * Edits a network gateway's MAC address, IP, network name and port inside the form supplied by
 * GatewayEditor. bind must run first because it creates the fields. populate then fills them from
 * the gateway, isInputValid checks them, and onConfirm writes them back. The MAC and IP listeners
 * enable and disable each other's field, and a host name is looked up in the background whenever
 * the scanner knows an IP for the typed MAC.
 */
package ch.cec.ircontrol.gateway;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.IpAddressFilter;
import ch.cec.ircontrol.controls.MacAddressFilter;
import ch.cec.ircontrol.controls.PortFilter;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

public class NetworkSettingsView extends GatewayEditor {

	private EditText macField;
	private EditText ipField;
	private EditText portField;
	private EditText networkNameField;
	private NetworkGateway gatewayConfig;

	/**
	 * Added invisible after the MAC field and exposed through getHiddenButton; nothing in this
	 * class attaches a handler to it.
	 */
	private ImageButton hiddenButton;
	
	public NetworkSettingsView(NetworkGateway g) {
		super(g);
		gatewayConfig = g;
	}
	
	/**
	 * The check uses the MAC field text, while the host-name lookup uses the gateway's
	 * resolveIp(). The lookup runs on a pool thread, and the result is set on the UI thread
	 * because Android views may only be changed there.
	 */
	private void detectNetworkName() {
		if(NetworkScanner.getInstance().getIpForMac(macField.getText().toString(), false) != null) {
			ThreadPool.execute(new TaskBase() {
				@Override
				public void execute() {
					final String networkName = NetworkScanner.getInstance().lookupHostName(gatewayConfig.resolveIp());
					ThreadPool.executeOnUiThread(new TaskBase() {
						@Override
						public void execute() {
							networkNameField.setText(networkName);
						}
					});
				}
			}, "Network Name Detector");
		}
	}
	
	@Override
	public void onConfirm() {
		super.onConfirm();
		gatewayConfig.setConfiguredIp(ipField.getText().toString());
		
		gatewayConfig.setMacAddress(macField.getText().toString());
		
		if(StringUtils.isEmpty(gatewayConfig.getNetName())) {
			gatewayConfig.setNetName(networkNameField.getText().toString());
		}
		
		if(portField.getText().length() > 0) {
			gatewayConfig.setPort(Integer.parseInt(portField.getText().toString()));
		}
	}
	
	
	@Override
	public void bind(final FormBuilder formBuilder) {
		super.bind(formBuilder);
		
		formBuilder.addLabel("Mac Address");
		macField = formBuilder.addTextInput("");
		macField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		macField.setFilters(new InputFilter[]{new MacAddressFilter()});
		macField.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {
				// Typing a MAC while the IP field is empty disables the IP field, and clearing the
				// MAC enables it again.
				if(macField.getText().length() > 0 && ipField.getText().length() == 0) {
					ipField.setEnabled(false);
				} else {
					ipField.setEnabled(true);
				} 
			}
		});
		formBuilder.setFieldBackground(macField, true);
		

		hiddenButton = formBuilder.addImageButton();
		hiddenButton.setVisibility(View.INVISIBLE);
		
		formBuilder.newRow();
		formBuilder.addLabel("IP");
		ipField = formBuilder.addTextInput("");
		ipField.setFilters(new InputFilter[]{new IpAddressFilter()});
		ipField.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {
				// An IP with an empty MAC disables the MAC field and clears its highlight. Every
				// IP edit also retries network-name detection.
				if(ipField.getText().length() > 0 && macField.getText().length() == 0) {
					formBuilder.setFieldBackground(macField, false);
					macField.setEnabled(false);
				} else if(ipField.getText().length() > 0 && macField.getText().length() > 0){
					ipField.setEnabled(true);
				} else {
					macField.setEnabled(true);
					formBuilder.setFieldBackground(macField, true);
				}
				detectNetworkName();
			}
		});

		formBuilder.newRow();
		formBuilder.addLabel("Network name");
		networkNameField = formBuilder.addEditText(FormBuilder.FieldType.noteditable);
		networkNameField.setEnabled(false);

		formBuilder.newRow();
		formBuilder.addLabel("Port");
		portField = formBuilder.addEditText(FormBuilder.FieldType.number);
		formBuilder.newRow();
		portField.setFilters(new InputFilter[]{new PortFilter()});
		portField.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Only digits can be typed, so isInputValid() can parse the port without a format error.
		portField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		formBuilder.setFieldBackground(portField, true);

	}
	
	@Override
	public void populate() {
		super.populate();
		macField.setText(gatewayConfig.getMacAddress());
		ipField.setText(gatewayConfig.getConfiguredIp());
		if(!StringUtils.isEmpty(gatewayConfig.getNetName())) {
			networkNameField.setText(gatewayConfig.getNetName());
		}
		// Detection runs only when no network name is stored, so a saved name is shown as is.
		if(StringUtils.isEmpty(gatewayConfig.getNetName())) {
			detectNetworkName();
		}
		// Port 0 counts as unset and leaves the field empty, which isInputValid then rejects.
		if(gatewayConfig.getPort() != 0) {
			portField.setText(Integer.toString(gatewayConfig.getPort()));
		}
	}
	
	@Override
	public boolean isInputValid() {
		// An empty port, 0 or anything above 65535 fails, so "70000" is rejected before the
		// address check runs.
		if(portField.getText().length() == 0) {
			return false;
		}
		int portNumber = Integer.parseInt(portField.getText().toString());
		
		if(portNumber == 0 || portNumber > 65535) {
			return false;
		}

		return isAddressValid();
	}
	
	public ImageButton getHiddenButton() {
		return hiddenButton;
	}

	public EditText getMacField() {
		return macField;
	}

	public EditText getIpField() {
		return ipField;
	}

	public EditText getPortField() {
		return portField;
	}

	/**
	 * The IP is checked when present, and the MAC only when the IP is empty. With both fields
	 * empty, or a well-formed address, the result is the base editor's isInputValid.
	 */
	public boolean isAddressValid() {
		if(ipField.getText().length() > 0) {
			if(!IpAddressFilter.isIpAddress(ipField.getText().toString())) {
				// not valid;
				return false;
			}
		} else if (macField.getText().length() > 0) {
			if(!MacAddressFilter.isMacAddress(macField.getText().toString())) {
				// not valid;
				return false;
			}
		}
		
		return super.isInputValid();
	}
	
	
}
