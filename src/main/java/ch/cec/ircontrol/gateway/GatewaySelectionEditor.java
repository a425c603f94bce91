/*
 * Network settings form for a BluesoundGateway that shows an extra selection button. Pressing it
 * opens a GatewaySelectDialog listing gateways of that type. Confirming a choice writes the chosen
 * device's host into the MAC field, clears the IP field and sets port 11000. bind also presets the
 * port to 11000 and enables the button, so the form starts with that port before any selection is
 * made.
 */
package ch.cec.ircontrol.gateway;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.discovery.DiscoveredDevice;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.dialogs.GatewaySelectDialog;

public class GatewaySelectionEditor extends NetworkSettingsView {

	private BluesoundGateway gateway5;
	
	public GatewaySelectionEditor(BluesoundGateway gateway) {
		super(gateway);
			gateway5=gateway;
	}
	
	@Override 
	public void bind(FormBuilder dialog) {
		super.bind(dialog);
		getHiddenButton().setVisibility(View.VISIBLE);
		
		  getHiddenButton().setOnClickListener(new DebouncedClickListener(){

          	@Override
          	public void onSingleClick(View v) {
          		
          		
          		Activity activity=IRControlApplication.getCurrentActivity();
				final GatewaySelectDialog gsd=new GatewaySelectDialog(activity,600,200){
					
					@Override 
					public void onConfirm(){
						
              			// The selection is cast to DiscoveredDevice. Its host goes into the MAC
              			// field and the IP field is left empty.
              			DiscoveredDevice d = (DiscoveredDevice) this.getSelectedGateway();
              			getMacField().setText(d.getHost());
              			getIpField().setText("");
              			getPortField().setText(Integer.toString(11000));
              			
              			super.onConfirm();
          			}
					
					@Override
					public void fillContent(RelativeLayout rl, Object dialog){
						
						super.fillContent(rl,dialog);
						this.loadGateways(gateway5.getClass());
					
					}
					
				};
				
				
				
				DialogActivity.show(gsd, null);
				// Loads the BluesoundGateway list again on a later pass after the dialog is shown,
				// in addition to the load done in fillContent.
				gsd.post(new Runnable(){

				    @Override
				    public void run(){
				    	gsd.loadGateways(BluesoundGateway.class);
				    }
				});
          		
          		
          	}
          });
		
		getPortField().setText(Integer.toString(11000));
		getHiddenButton().setEnabled(true);
	}
	
	@Override
	public void populate(){
		super.populate();
	}
	
	

}
