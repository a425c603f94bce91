/*
 * Settings form for a Hue gateway that adds a registration row to the network settings. The
 * register button runs a user-creation request on a pool thread against a temporary gateway built
 * from the current field values, then posts the outcome back to the UI. The username it obtains
 * stays in this view until onConfirm copies it to the edited gateway. A second button opens a
 * gateway selection dialog for UPnP gateways of the same class and fills in the MAC and the
 * default port.
 */
package ch.cec.ircontrol.hue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.gateway.NetworkSettingsView;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.dialogs.GatewaySelectDialog;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.FormBuilder.FieldType;
import ch.cec.ircontrol.upnp.UpnpDevice;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

public class HueGatewaySetup extends NetworkSettingsView {

	/**
	 * Holds the username from populate or from a successful registration until onConfirm stores
	 * it.
	 */
	private String username;
	private EditText usernameField;
	private HueGateway gw;
	private ImageButton registerButton;

	public HueGatewaySetup(NetworkGateway gw) {
		super(gw);
		this.gw = (HueGateway) gw;
	}

	@Override
	public void onConfirm() {
		super.onConfirm();
		// The username reaches the gateway only on confirm, so cancelling the form discards a new
		// registration.
		gw.setUsername(username);
	}

	@Override
	public void populate() {
		super.populate();
		username = gw.getUsername();
		// Any non-null username, even an empty one, shows "OK" and disables registering again.
		if (username != null) {
			usernameField.setText("OK");
			registerButton.setEnabled(false);
		} else {
			showWarning(gw.getExtraInfo());
		}
	}

	@Override
	public void bind(FormBuilder formBuilder) {
		super.bind(formBuilder);
		formBuilder.addLabel("Register");
		usernameField = formBuilder.addEditText(FieldType.text);
		usernameField.setEnabled(false);
		formBuilder.setFieldBackground(usernameField, true);
		registerButton = formBuilder.addImageButton();
		registerButton.setImageResource(R.drawable.greenbulp);
		int padding = DisplayScaler.scaleValue(6);
		registerButton.setPadding(padding, padding, padding, padding);
		registerButton.setBackgroundResource(R.drawable.setupbutton);
		registerButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				// The bridge request runs off the UI thread, and field updates are posted back
				// with usernameField.post.
				ThreadPool.execute(new TaskBase() {
					@Override
					public void execute() {
						// Registration uses a new gateway built from the typed IP, port and MAC,
						// so the configured gateway is not changed before confirm.
						HueGateway gw = (HueGateway) HueGatewaySetup.this.getExtraModel();
						CreateUserRequest request = new CreateUserRequest(gw);
						gw.processRequest(request);
						String username = request.getUsername();
						if (username != null) {
							HueGatewaySetup.this.username = username;
							usernameField.post(new Runnable() {
								@Override
								public void run() {
									usernameField.setText("OK");
									HueGatewaySetup.this.hideWarning();
								}
							});
						} else {
							// When the bridge returns no username, its error text is shown in the
							// field. With no error either, the field keeps its text.
							final String error = request.getError();
							if (error != null) {
								usernameField.post(new Runnable() {
									@Override
									public void run() {
										usernameField.setText(error);
									}
								});
							}
						}
					}
				}, "Connect Philips Hue");
			}
		});
		getHiddenButton().setVisibility(View.VISIBLE);
		getHiddenButton().setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				Activity activity = IRControlApplication.getCurrentActivity();
				DialogActivity.show(new GatewaySelectDialog(activity, 600, 200) {
					@Override
					public void onConfirm() {
						UpnpDevice selectedGw = (UpnpDevice) getSelectedGateway();
						// The selected entry is treated as a UpnpDevice, and its name is passed as
						// the IP when looking up the MAC address.
						HueGatewaySetup.this.getMacField().setText(
								NetworkScanner.getInstance().getMacForIp(
										selectedGw.getName()));
						HueGatewaySetup.this.getPortField().setText(Integer.toString(HueGateway.getDefaultPort()));
						super.onConfirm();
					}
	
					@Override
					public void fillContent(RelativeLayout layout, Object currentVlgGateway) {
						super.fillContent(layout, currentVlgGateway);
						// Only gateways of the edited gateway's class are listed.
						loadGateways(HueGatewaySetup.this.gw.getClass());
					}
				}, null);
			}
		});
		formBuilder.newRow();
		getPortField().setText(Integer.toString(HueGateway.getDefaultPort()));
		addWarningView(formBuilder);
	}

	@Override
	public Object getExtraModel() {
		HueGateway gw = new HueGateway();
		gw.setUsername(username);
		gw.setIp(getIpField().getText().toString());
		// parseInt throws on an empty or non-numeric port, which aborts the register task.
		gw.setPort(Integer.parseInt(getPortField().getText().toString()));
		gw.setMacAddress(getMacField().getText().toString());
		return gw;

	}

}
