/*
 * Opens an EditorDialog to add or edit a gateway and keeps the gateway that dialog is working on;
 * the dialog and its type listener write it into the gateway field.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;

import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.widget.DisplayScaler;

public class GatewayEditor
{
	private boolean configured=false;
	Gateway gateway;

	/**
	 * Does nothing here; EditorDialog calls it after a confirmed edit.
	 */
	public void onClose()
	{
	}

	public void show(Activity activity, Gateway gateway)
	{
		showForState(activity,gateway,null);
	}

	public void showForState(Activity activity, Gateway gateway, SetupMode mode)
	{
		// Starts at 350x140 and may grow to 570x570, all in scaled units.
		EditorDialog dlg = new EditorDialog(this, activity, DisplayScaler.scaleValue(350), DisplayScaler.scaleValue(140),
				DisplayScaler.scaleValue(570), DisplayScaler.scaleValue(570),gateway,mode);
		dlg.showDialog();
	}

	/**
	 * Null until a dialog shows an existing gateway or a type is picked.
	 */
	public Gateway getGateway()
	{
		return gateway;
	}
}
