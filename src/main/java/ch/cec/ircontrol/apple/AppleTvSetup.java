/*
 * Extends the network settings form with a pairing row and a discovery button. Pairing starts a
 * pairing server with a random four-digit code shown in a dialog; when the server reports data,
 * that value becomes the remote GUID on both a gateway built from the form fields and the edited
 * gateway, and the status field reads paired. The discovery button fills MAC and port from a
 * selected discovered device.
 */
package ch.cec.ircontrol.apple;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.discovery.DiscoveredDevice;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.NetworkSettingsView;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.dialogs.GatewaySelectDialog;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.security.SecureRandom;

public class AppleTvSetup extends NetworkSettingsView {

	/**
	 * Non-null only while pairing runs; cleared on completion and checked when the dialog is
	 * dismissed.
	 */
	private ApplePairingServer pairingSession;
	private ImageButton pairButton;
	private EditText statusField;	
	private DialogView pairingDialog;
	
	public AppleTvSetup(AppleTvGateway gateway) {
		super(gateway);
	}
	
	@Override
	public void bind(FormBuilder fb) {	
		super.bind(fb);
		fb.addLabel("Pairing");
		// Read-only; shows unpaired, paired or connected, set by populate and by pairing.
		this.statusField = fb.addEditText(FormBuilder.FieldType.text);
		this.statusField.setEnabled(false);
		
		this.pairButton = fb.addImageButton();
		this.pairButton.setImageResource(R.drawable.greenbulp);
		this.pairButton.setPadding(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(6));
		this.pairButton.setBackgroundResource(R.drawable.setupbutton);
		this.pairButton.setOnClickListener(new DebouncedClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				// When pairing completes, the server is stopped and the GUID is stored on the
				// gateway. The UI changes are posted through ThreadPool.executeOnUiThread, because onUpdate
				// may not run on the UI thread.
				pairingSession = new ApplePairingServer() {
					@Override
					public void onUpdate(String data) {
						super.onUpdate(data);
						// Stops the pairing server and its web server before storing the result.
						this.stop();
						this.stopWebServer();
						// getExtraModel builds a new gateway from the form fields, so this GUID
						// lands on that fresh object; the UI task below sets it on the edited
						// gateway.
						Object activeGw = getExtraModel();
						if(activeGw instanceof AppleTvGateway) {
							((AppleTvGateway) activeGw).setRemoteGuid(data);
						}	
						pairingSession = null;
						ThreadPool.executeOnUiThread(new TaskBase() {
							@Override
							public void execute() {
								Gateway currentGw = getGateway();
								if(currentGw instanceof AppleTvGateway) {
									((AppleTvGateway) currentGw).setRemoteGuid(data);
								} 
								statusField.setText("paired");
								pairingDialog.close();
							}
						});
					}
				};
				
				// nextInt(8999)+1000 yields 1000 to 9998, so the code always has four digits.
				String devId = Integer.toString(new SecureRandom().nextInt(8999)+1000);
				pairingSession.setDeviceId(devId);
				pairingSession.setServerName("IRControl - "+Build.MODEL);
				Activity activity = IRControlApplication.getCurrentActivity();
				
				pairingDialog = new DialogView(activity, DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(440), DisplayScaler.scaleValue(280)) {
					@Override
					public void onConfirm() {
						super.onConfirm();
						// Hides the warning only while the gateway still reports extra settings.
						if(getGateway().hasExtraSettings()) {
							hideWarning();
						}
					}
					@Override
					public void fillContent(RelativeLayout container, Object dynamicData) {
						TextView txt1 = new TextView(container.getContext());
						txt1.setText("Start the configuration menu for Remote Apps on your Apple TV and select \"IRControl\". After connecting to the IRControl System, you can enter the following pairing code:");
						txt1.setTextColor(Color.BLACK);
						txt1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
						RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						param1.setMargins(DisplayScaler.scaleValue(20), DisplayScaler.scaleValue(35), DisplayScaler.scaleValue(20), 0);
						txt1.setLayoutParams(param1);
						container.addView(txt1);
						TextView txt2 = new TextView(container.getContext());
						// Shows the same devId handed to the pairing server.
						txt2.setText(devId);
						txt2.setTextColor(Color.BLACK);
						txt2.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
						txt2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(26));
						RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						param2.setMargins(DisplayScaler.scaleValue(20), DisplayScaler.scaleValue(140), DisplayScaler.scaleValue(20), 0);
						txt2.setLayoutParams(param2);
						container.addView(txt2);	
					}
					@Override
					public void onDelete() {
						super.onDelete();
						// Dismissing before completion stops both servers; after completion
						// pairingSession is null and nothing is stopped.
						if(pairingSession != null) {
							pairingSession.stop();
							pairingSession.stopWebServer();
						}
					}
				};
				pairingDialog.showDialog();
				// OK is hidden because the dialog is closed by onUpdate when pairing completes.
				pairingDialog.getOkButton().setVisibility(View.INVISIBLE);
				// Servers start only after pairingDialog is assigned, since onUpdate closes it.
				pairingSession.start();
				pairingSession.startWebServer();
			}
		});
		
		// Reveals the inherited hidden button and uses it to pick a discovered device of the same
		// gateway class.
		ImageButton iBtn = this.getHiddenButton();
		iBtn.setVisibility(View.VISIBLE);
		iBtn.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				Activity activity = IRControlApplication.getCurrentActivity();
				GatewaySelectDialog dlg = new GatewaySelectDialog(activity, 600, 200) {
					@Override
					public void onConfirm() {
						DiscoveredDevice selectedGateway = (DiscoveredDevice)this.getSelectedGateway();						
						// The selected device id is looked up as an IP to fill the MAC field.
						getMacField().setText(NetworkScanner.getInstance().getMacForIp(selectedGateway.getDeviceId()));
						getPortField().setText(Integer.toString(3689));
						super.onConfirm();
					}
					
					@Override
					public void fillContent(RelativeLayout container, Object dynamicData) {
						super.fillContent(container, dynamicData);
						this.loadGateways(AppleTvSetup.this.getGateway().getClass()); 
					}
				};
				dlg.showDialog();				
			}
		});

		// Default port, the same value set after a discovery pick.
		this.getPortField().setText(Integer.toString(3689));				
		
		fb.newRow();
		this.addWarningView(fb);
	}
	
	@Override
	public void populate() {
		super.populate();
		Gateway activeGw = getGateway();
		if(activeGw instanceof AppleTvGateway) {
			AppleTvGateway atv = (AppleTvGateway)activeGw;
			String remoteGuid = atv.getRemoteGuid();
			String sessionId = atv.getSessionId();
			if(remoteGuid == null) {
				this.statusField.setText("unpaired");
			} else {
				if(sessionId == null) {
					this.statusField.setText("paired");
				} else {
					this.statusField.setText("connected");
				}
			}
		}
		if(this.getGateway().hasExtraSettings()) {
			this.showWarning(this.getGateway().getExtraInfo());
		}
	}
	
	@Override
	public Object getExtraModel() {
		AppleTvGateway gw = new AppleTvGateway();
		gw.setIp(this.getIpField().getText().toString());
		gw.setPort(Integer.parseInt(this.getPortField().getText().toString()));
		gw.setMacAddress(this.getMacField().getText().toString());
		return gw;
	}

}
