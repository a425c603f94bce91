/*
 * Passes each validity change reported by the form builder to the editor dialog's OK button, so
 * the button is enabled exactly while the last change was valid.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;

class GatewayTypeListener implements FormBuilder.OnChangeListener
{
	final EditorDialog dialog;

	GatewayTypeListener(EditorDialog dialog)
	{
		this.dialog=dialog;
	}
	
	@Override
	public void onChange(Validatable widget, boolean valid)
	{
		dialog.getOkButton().setEnabled(valid);
	}
	
}
