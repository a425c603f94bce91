/*
 * Non-skippable wizard page without an import config that only shows the free-version page-limit
 * message; install does nothing and close() only calls the inherited buildView.
 */
package ch.cec.ircontrol.data.dialogs;

import android.content.Context;

public class FreeLimitDialog extends WizardPage {

	public FreeLimitDialog(Context context) {
		super(context, null);
	}
	
	@Override
	public boolean isSkippable() {
		return false;
	}

	@Override
	public void install() {
	}
	
	public void close() {
        this.buildView();
	}

	@Override
	protected String getTitle() {
		return "Free Version Limitation";
	}
	
	@Override
	protected String getText() {
		return "In free version of IRControl, amount of pages is limited to 4 pages."
				+ "The limit would be exceeded with the pages to be imported. Install Plus version for unlimited pages.";
	}

}
