/*
 * Edits a Harmony gateway by making the inherited hidden button visible and wiring it to a gateway
 * selection dialog. Confirming a choice copies two values from the selected entry into the
 * inherited fields: the MAC that the network scanner reports for the entry's ip, and the port from
 * its broadcast properties.
 */
package ch.cec.ircontrol.harmony;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.gateway.TcpGatewayEditor;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.dialogs.GatewaySelectDialog;
import ch.cec.ircontrol.widget.DisplayScaler;

/**
 * Class implements logic which allows to pick the harmony hub device.
 */
public class HarmonyGatewayPicker extends TcpGatewayEditor
{
	/**
	 * Typed reference to the edited gateway, used when the dialog asks for its class.
	 */
	private HarmonyGateway gateway;

	/**
	 * Constructor
	 * @param pinguControl
	 * 		Instance of the Harmony Gateway
	 *		which should be edited.
	 */
	public HarmonyGatewayPicker(HarmonyGateway pinguControl)
	{
		super(pinguControl);
		gateway = pinguControl;
	}

	@Override
	public void bind(FormBuilder controlSet)
	{
		super.bind(controlSet);

		getHiddenButton().setVisibility(View.VISIBLE);
		getHiddenButton().setOnClickListener(new DebouncedClickListener()
		{
			@Override
			public void onSingleClick(View view)
			{
				Activity cur = IRControlApplication.getCurrentActivity();

				GatewaySelectDialog dialog = new GatewaySelectDialog(cur, DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(135))
				{
					@Override
					public void onConfirm()
					{
						HarmonyGateway.HarmonyGatewayInfo gateway = (HarmonyGateway.HarmonyGatewayInfo)getSelectedGateway();
						// getHostName() looks up the MAC for the entry's ip via the network
						// scanner, so it suits the MAC field.
						HarmonyGatewayPicker.this.getMacField().setText(gateway.getHostName());
						HarmonyGatewayPicker.this.getPortField().setText(gateway.getPort());
						super.onConfirm();
					}

					@Override
					public void fillContent(RelativeLayout content, Object data)
					{
						super.fillContent(content, data);
						// Loads gateways for this gateway's runtime class, after the base dialog
						// content has been built.
						loadGateways(HarmonyGatewayPicker.this.gateway.getClass());
					}
				};

				DialogActivity.show(dialog, null);
			}
		});
	}
}
