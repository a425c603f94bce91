/*
 * Opens the add-action dialog for the widget that was captured when the actions page was built.
 * The debounced base class routes clicks to onSingleClick.
 */
package ch.cec.ircontrol.setup;

import android.view.View;

import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.widget.AbstractWidget;

class AddActionClickListener extends DebouncedClickListener {
	final ControlSetupDialog dialog;
	final AbstractWidget widget;
	AddActionClickListener(ControlSetupDialog dialog,AbstractWidget widget) {
		this.dialog=dialog;
		this.widget=widget;
	}
	@Override
	public void onSingleClick(View v) {
		dialog.showAddAction(widget);
	}

}
