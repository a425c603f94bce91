/*
 * Gateway editor that adds two actions to the base UDP form. The hidden button opens a dialog
 * listing gateways of this gateway's class, then copies the chosen label and the BroadlinkGateway
 * port into the name and port fields. A Send Test button opens an IrTestSetupPanel aimed at this
 * gateway. The port field is also filled whenever the form is bound.
 */
package ch.cec.ircontrol.broadlink;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.IrTestSetupPanel;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.gateway.UdpGatewayEditor;
import ch.cec.ircontrol.setup.dialogs.GatewaySelectDialog;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;

public class SendTestSetupItem extends UdpGatewayEditor
{
	private BroadlinkGateway device;
	public SendTestSetupItem(BroadlinkGateway device)
	{
		super(device);
		this.device = device;		
	}

	@Override
	public void bind(FormBuilder formBuilder) {
		super.bind(formBuilder);
		// The base form's hidden button is made visible and used as the gateway picker.
		this.getHiddenButton().setVisibility(View.VISIBLE);
		this.getHiddenButton().setOnClickListener(new DebouncedClickListener()
		{
			@Override
			public void onSingleClick(View v)
			{
				Activity context = IRControlApplication.getCurrentActivity();
				new GatewaySelectDialog(context, 600,  200)
				{
					@Override
					public void onConfirm()
					{
						// The fields are filled before the base confirm runs.
						GatewaySelectDialog.GatewayItem i = (GatewaySelectDialog.GatewayItem)this.getSelectedGateway();
						SendTestSetupItem.this.getNameField().setText(i.getLabel());
						SendTestSetupItem.this.getPortField().setText(Integer.toString(BroadlinkGateway.getPort2()));
						super.onConfirm();
					}

					@Override
					public void fillContent(RelativeLayout pnl, Object parent)
					{
						super.fillContent(pnl, parent);
						// Passing device.getClass() limits the list to gateways of the same class
						// as the one being edited.
						this.loadGateways(device.getClass());
					}
				}.showDialog();
			}
		});


		ShiftButton btnSend = new ShiftButton(formBuilder.getContainer().getContext());
		btnSend.setShiftedText("Send Test", 16);
		RelativeLayout.LayoutParams btnSendLp = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(60));
		// The top margin is the form's current offset, so the button sits on the row being built;
		// the two newRow calls afterwards move the form past it.
		btnSendLp.setMargins(DisplayScaler.scaleValue(13), formBuilder.getTopOffset(), 0, 0);
		btnSend.setLayoutParams(btnSendLp);
		btnSend.setBackgroundResource(R.drawable.setupbutton);
		formBuilder.getContainer().addView(btnSend);
		btnSend.setOnClickListener(new DebouncedClickListener()
		{
			@Override
			public void onSingleClick(View v)
			{
				Activity context = IRControlApplication.getCurrentActivity();
				IrTestSetupPanel irTestSetupPanel = new IrTestSetupPanel(context, DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(500), DisplayScaler.scaleValue(450));
				irTestSetupPanel.setTitle("Broadlink Device Send Test");
				irTestSetupPanel.setGateway(device);
				irTestSetupPanel.showDialog();
			}
		});
		formBuilder.newRow();
		formBuilder.newRow();
		
		// Runs on every bind, so the port is shown even before any gateway is picked.
		getPortField().setText(Integer.toString(BroadlinkGateway.getPort2()));
	}

}
