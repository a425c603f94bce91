/*
 * Settings form for an openHAB gateway. It adds a rest path field to the shared REST settings and
 * turns the hidden button into a search that opens a dialog listing discovered gateways of this
 * class. Picking an entry fills in the MAC, the default port and the rest path. populate loads the
 * path into the field, isInputValid checks it, and onConfirm writes it back to the gateway.
 */
package ch.cec.ircontrol.openhab;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.FormBuilder.FieldType;
import ch.cec.ircontrol.gateway.RestGatewaySettings;
import ch.cec.ircontrol.net.DnsService;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.setup.dialogs.GatewaySelectDialog;

public class OpenHabSetup extends RestGatewaySettings {
	
	public EditText restPathInput;
	
	public OpenHabSetup(OpenHabGateway gateway) {
		super(gateway);
	}

	@Override
	public void onConfirm() {
		super.onConfirm();
		OpenHabGateway g = (OpenHabGateway)getGateway();
		// Stores the typed path without checking it; isInputValid is where a leading "/" is required.
		g.setRestPath(restPathInput.getText().toString());
	}

	@Override
	public void bind(FormBuilder builder) {
		super.bind(builder);
		builder.addLabel("Rest Path");
		restPathInput = builder.addEditText(FieldType.text);
		builder.newRow();
		// The base form's hidden button is reused as the discovery button and made visible here.
		ImageButton searchButton = getHiddenButton();
		searchButton.setVisibility(View.VISIBLE);
		searchButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				Activity context = IRControlApplication.getCurrentActivity();
				GatewaySelectDialog dialog = new GatewaySelectDialog(context, 600, 200) {
					@Override
					public void onConfirm() {
						// The MAC is taken from the ARP cache only and may be empty if the host is
						// not cached. The rest path comes from the service's "uri" attribute. The
						// fields are filled before the dialog's own confirm runs.
						DnsService gateway = (DnsService)getSelectedGateway();
						getMacField().setText(NetworkScanner.getInstance().getMacForIp(gateway.getHost()));
						getPortField().setText(Integer.toString(OpenHabGateway.getDefaultPort()));
						restPathInput.setText(gateway.getAttribute("uri"));
						super.onConfirm();
					}
					
					@Override
					public void fillContent(RelativeLayout ll, Object model) {
						super.fillContent(ll, model);
						// Restricts the list to discovered services for this gateway's class.
						loadGateways(OpenHabSetup.this.getGateway().getClass());
					}
				};
				dialog.showDialog();
			}
		});
		// The port field starts at 8080 as soon as the form is built.
		getPortField().setText(Integer.toString(OpenHabGateway.getDefaultPort()));
	}

	@Override
	public void populate() {
		super.populate();
		OpenHabGateway g = (OpenHabGateway)getGateway();
		restPathInput.setText(g.getRestPath());
	}

	
	@Override
	public boolean isInputValid() {
		if (!restPathInput.getText().toString().startsWith("/")) {
			return false;
		}
		return super.isInputValid();
	}
}
