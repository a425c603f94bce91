/*
 * Builds the settings form for a Chromecast gateway. It shows the base view's hidden button, which
 * opens a dialog listing discovered gateways of the same class. When a choice is confirmed, the
 * device's host goes into the MAC field and the port of its DNS service goes into the port field.
 */
package ch.cec.ircontrol.chromecast;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.discovery.DiscoveredDevice;
import ch.cec.ircontrol.gateway.NetworkSettingsView;
import ch.cec.ircontrol.net.DnsService;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.dialogs.GatewaySelectDialog;
import ch.cec.ircontrol.widget.DisplayScaler;

public class ChromecastGatewayView extends NetworkSettingsView {

	private ChromecastGateway gateway;
	
	public ChromecastGatewayView(ChromecastGateway d) {
		super(d);
	
		gateway = d;
	}
	
	@Override
	public void bind(FormBuilder f) {
		super.bind(f);
	
		getHiddenButton().setVisibility(View.VISIBLE);
		
		getHiddenButton().setOnClickListener(new DebouncedClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				Activity currentActivity = IRControlApplication.getCurrentActivity();
	
				DialogActivity.show(new GatewaySelectDialog(currentActivity, DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(135)) {
					@Override
					public void onConfirm() {
						
						// The selection is cast to DiscoveredDevice and its source to DnsService;
						// any other type throws a ClassCastException here.
						DiscoveredDevice sel = (DiscoveredDevice)getSelectedGateway();
						DnsService srv = (DnsService)sel.getSource();
						
						getMacField().setText(sel.getHost());
						getPortField().setText(Integer.toString(srv.getPort()));
						super.onConfirm();
					}
					
					@Override
					public void fillContent(RelativeLayout layout, Object dimension) {
						super.fillContent(layout, dimension);
						
						loadGateways(gateway.getClass());
					}
				}, null);
			}
		});
		
		// Runs after super.bind, so the port field always starts at the default 8009 and replaces
		// any port the base view filled in.
		getPortField().setText(Integer.toString(ChromecastGateway.getDefaultPort()));
	}
}
