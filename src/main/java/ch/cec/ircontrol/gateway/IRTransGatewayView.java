/*
 * Edit panel for an IRTrans gateway, built on the UDP gateway editor. bind first lets the base
 * editor draw its fields, then turns the base editor's hidden button into a device picker that
 * writes a discovered device's host and the IRTrans default port into the form. It also adds a
 * "Send Test" button that builds a separate test gateway from the current form fields and opens a
 * send-test dialog. populate shows the gateway's extra info as a warning.
 */
package ch.cec.ircontrol.gateway;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.IrTestSetupPanel;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.discovery.DiscoveredDevice;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.setup.dialogs.GatewaySelectDialog;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;

/**
 * Edit panel view and extension for the IR Trans Gateway
 */
public class IRTransGatewayView extends UdpGatewayEditor {
	
	
	/**
	 * Typed reference to the edited gateway, used by the picker to filter devices by class and by
	 * populate to read extra settings.
	 */
	private IRTransGateway gateway;

	public IRTransGatewayView(IRTransGateway gatewayViewed) {
		super(gatewayViewed);
		gateway = gatewayViewed;
	}
	
	/**
	 * Overridden bind method that fills the Mac Address field from the detected devices list
	 * and adds a send test button
	 * @param builder FormBuilder used to draw the edit screen
	 */
	@Override
	public void bind(FormBuilder builder) {
		super.bind(builder);
		
		// The base editor's hidden button is shown and reused here as the device picker.
		getHiddenButton().setVisibility(View.VISIBLE);
		getHiddenButton().setOnClickListener(new DebouncedClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				final Activity activ = IRControlApplication.getCurrentActivity(); 
				GatewaySelectDialog d = new GatewaySelectDialog(activ, 600, 200) {

					@Override
					public void onConfirm() {
						// The selection is cast to DiscoveredDevice, and its host goes into the
						// MAC field rather than the IP field.
						final DiscoveredDevice device = (DiscoveredDevice) this.getSelectedGateway();
						
						getMacField().setText(device.getHost());
						// Choosing a device always resets the port to the IRTrans default.
						getPortField().setText(Integer.toString(IRTransGateway.getDefaultPort()));
						super.onConfirm();
					}
					
					@Override
					public void fillContent(RelativeLayout panel, Object context) {
						super.fillContent(panel, context);
						// Only discovered gateways of the edited gateway's runtime class are
						// listed.
						this.loadGateways(gateway.getClass());
					}
					
				};
				d.showDialog();
			}
		});
		
		ShiftButton testButton = new ShiftButton(builder.getContainer().getContext());
		testButton.setShiftedText("Send Test", 16);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(60));
		// The margin uses the builder's top offset, so the button sits on the builder's current
		// row.
		lp.setMargins(DisplayScaler.scaleValue(13), builder.getTopOffset(), 0, 0);
		
		testButton.setLayoutParams(lp);
		testButton.setBackgroundResource(R.drawable.setupbutton);
		builder.getContainer().addView(testButton);
		testButton.setOnClickListener(new DebouncedClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				// A separate gateway with the fixed id "IRTransTest" is used, so testing does not
				// change the gateway being edited.
				final IRTransGateway testGw = new IRTransGateway();
				testGw.setId("IRTransTest");
				// A filled MAC field takes priority, and its IP comes from NetworkScanner. The IP
				// field is only read when the MAC field is empty.
				if (getMacField().getText().length() > 0) {
					testGw.setMacAddress(getMacField().getText().toString());
					String ip = NetworkScanner.getInstance().findIpForMac(getMacField().getText().toString());
					testGw.setIp(ip);
				} else if (getIpField().getText().length() > 0) {
					String ip = getIpField().getText().toString();
					testGw.setIp(ip);
				}
				// An empty or non-numeric port field cancels the test.
				try {
					testGw.setPort(Integer.parseInt(getPortField().getText().toString().trim()));
				} catch (NumberFormatException e) {
					return;
				}
				testGw.resolveIp();
				Activity activity = IRControlApplication.getCurrentActivity();
				IrTestSetupPanel panel = new IrTestSetupPanel(activity, DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(500), DisplayScaler.scaleValue(450));
				panel.setTitle("IRTrans Device Send Test");
				panel.setGateway(testGw);
				panel.showDialog();
			}
		});
		
		// Two new rows move past the test button before the warning view is added.
		builder.newRow();
		builder.newRow();
		this.getPortField().setText(Integer.toString(IRTransGateway.getDefaultPort()));
		this.addWarningView(builder);
	}

	/**
	 * Shows the gateway's extra info as a warning if it has extra settings
	 */
	@Override
	public void populate() {
		super.populate();
		// The warning is shown only when the gateway reports extra settings.
		if (gateway.hasExtraSettings()) {
			showWarning(gateway.getExtraInfo());
		}
	}
	
}
