/*
 * Makes the four tab buttons behave as a one-of-four choice, with exactly one active tab.
 */
package ch.cec.ircontrol.setup;

import android.view.View;
import android.widget.ToggleButton;

import ch.cec.ircontrol.controls.DebouncedClickListener;

class ToggleTabListener extends DebouncedClickListener {
	final ControlSetupDialog dialog;
	ToggleTabListener(ControlSetupDialog dialog) {
		this.dialog=dialog;
	}
	@Override
	public void onSingleClick(View v) {
		ToggleButton tab = (ToggleButton)v;
		// A ToggleButton flips its checked state before the click listener runs. Checked means an
		// inactive tab was clicked, so its page is shown. Unchecked means the active tab was
		// clicked again, so it is re-checked and stays active.
		if (tab.isChecked()) {
			dialog.selectTab(tab);
		} else {
			tab.setChecked(true);
		}
	}

}
