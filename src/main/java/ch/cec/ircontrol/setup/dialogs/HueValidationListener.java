package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.hue.HueBridge;
import ch.cec.ircontrol.setup.SetupDataManager;

class HueValidationListener implements FormBuilder.OnChangeListener{
	final CommandSetupPage page;
	HueValidationListener(CommandSetupPage page) {
		this.page=page;
	}
	@Override public void onChange(Validatable source, boolean isValid) {
		page.getOkButton().setEnabled(isValid);
		// Once a Hue bridge reports that it is paired, orphan devices are collected and the setup
		// is hidden.
		if((CommandSetup.getEditor(page.setup) instanceof HueBridge)&&
			((HueBridge)CommandSetup.getEditor(page.setup)).isPaired()) {
			SetupDataManager.getInstance().collectOrphanDevices();
			page.setup.onHide();
		}
		
	}
}
