package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.hue.HueLightEditor;
import ch.cec.ircontrol.setup.SetupDataManager;

class HueValidationListener implements FormBuilder.OnChangeListener{
	final CommandSetupDialog page;
	HueValidationListener(CommandSetupDialog page) {
		this.page=page;
	}
	@Override public void onChange(Validatable source, boolean isValid) {
		page.getOkButton().setEnabled(isValid);
		// Once the Hue bridge reports new lights, orphan devices are collected and the setup
		// is hidden.
		if((CommandSetup.getEditor(page.setup) instanceof HueLightEditor)&&
			((HueLightEditor)CommandSetup.getEditor(page.setup)).hasLightsFound()) {
			SetupDataManager.getInstance().collectOrphanDevices();
			page.setup.onHide();
		}
		
	}
}
