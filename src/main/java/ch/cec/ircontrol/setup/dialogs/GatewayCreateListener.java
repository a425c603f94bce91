/*
 * Reacts to a type chosen on the add dialog's slider by building a new gateway and its form in
 * create state, then storing both in the dialog and the owning editor.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.widget.RelativeLayout;

import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.GatewayRegistry.GatewayType;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.widget.DisplayScaler;

class GatewayCreateListener implements ComboBox.SelectionListener
{
	final EditorDialog dialog;
	final FormBuilder formBuilder;
	final RelativeLayout layout;
	
	
	GatewayCreateListener(EditorDialog dialog, FormBuilder formBuilder, RelativeLayout layout)
	{
		this.dialog=dialog;
		this.formBuilder=formBuilder;
		this.layout=layout;
	}

	@Override
	public void onSelectionChanged(Object value, int idx)
	{
		// Each selection goes through createGatewayForm, which discards the previous container, so
		// only the latest type's form and model remain. The editor's gateway is updated right
		// away, before any confirmation.
		GatewayType gt = (GatewayType) value;
		formBuilder.setTopOffset(DisplayScaler.scaleValue(13));
		formBuilder.newRow();
		dialog.gatewayForm = dialog.createGatewayForm(layout, formBuilder, gt);
		dialog.gatewayForm.setEditState(SetupMode.create);
		dialog.gatewayModel = (Gateway) dialog.gatewayForm.getModel();
		formBuilder.addEditItem(dialog.gatewayForm);
		dialog.editor.gateway=dialog.gatewayModel;
	}
	
}
