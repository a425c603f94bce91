/*
 * Edit panel for an Intertechno gateway, built on the UDP gateway editor. bind reuses the base
 * editor's hidden button as a picker for discovered gateways of the same class. Confirming a
 * choice writes the device label and the Intertechno default port into the form.
 */
package ch.cec.ircontrol.gateway;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.setup.dialogs.GatewaySelectDialog;

/**
 * Edit panel view and extension for the Intertechno Gateway
 */
public class IntertechnoGatewayView extends UdpGatewayEditor {
	
	
	private IntertechnoGateway gateway;

	public IntertechnoGatewayView(IntertechnoGateway gatewayViewed) {
		super(gatewayViewed);
		gateway = gatewayViewed;
	}
	
	/**
	 * Overridden bind method that fills the Mac Address field from the detected devices list
	 * @param builder FormBuilder used to draw the edit screen
	 */
	@Override
	public void bind(FormBuilder builder) {
		super.bind(builder);
		
		getHiddenButton().setVisibility(View.VISIBLE);
		getHiddenButton().setOnClickListener(new DebouncedClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				final Activity activ = IRControlApplication.getCurrentActivity(); 
				GatewaySelectDialog d = new GatewaySelectDialog(activ, 600, 200) {

					@Override
					public void onConfirm() {
						// The selection is read as a GatewayItem, and its label, not a host, is
						// put into the MAC field.
						final GatewayItem device = (GatewayItem) this.getSelectedGateway();
						getMacField().setText(device.getLabel());
						getPortField().setText(Integer.toString(IntertechnoGateway.getDefaultPort()));
						super.onConfirm();
					}
					
					@Override
					public void fillContent(RelativeLayout panel, Object context) {
						super.fillContent(panel, context);
						// Only gateways of the edited gateway's runtime class are listed.
						this.loadGateways(gateway.getClass());
					}
					
				};
				d.showDialog();
			}
		});
		
		// Every bind sets the port field to the Intertechno default.
		getPortField().setText(Integer.toString(IntertechnoGateway.getDefaultPort()));
	}
}
