/*
 * Non-skippable wizard page without an import config that explains the ipac license and trial,
 * with text chosen by application variant: the executor variant asks for an ipac license, any
 * other variant for the Plus version. install does nothing.
 */
package ch.cec.ircontrol.data.dialogs;

import android.content.Context;

import ch.cec.ircontrol.IRControlApplication;

public class IpacLicenseDialog extends WizardPage {

	public IpacLicenseDialog(Context context) {
		super(context, null);
	}
	
	@Override
	public boolean isSkippable() {
		return false;
	}

	@Override
	public void install() {
	}
	
	/**
	 * Builds the view and marks the page complete in one step.
	 */
	public void confirm() {
        this.buildView();

        this.setComplete(true);
	}

	@Override
	protected String getTitle() {
		return "ipac License";
	}
	
	@Override
	protected String getText() {
		if (IRControlApplication.getVariant() == IRControlApplication.VARIANT_EXECUTOR) {
			return "For work with ipacs (installation packages) you need a special license for execution. "
				+ "You can try the ipac feature for 14 days for free. If the trial period expires, you need to purchase an ipac license.";
				
		}
		else {
			return "For work with ipacs (installation packages) you need the Plus version of IRControl. "
					+ "You can try the ipac feature for 14 days for free. If the trial period expires, you need to purchase the Plus version";
		}
			
	}

}
