/*
 * Extends EventHandlerDialog and hooks onClosed to push its result into ControlSetupDialog's event
 * list and control. Whether it adds or only refreshes depends on original, which
 * showEventHandlerDialog sets to the same value it passes as the editor.
 */
package ch.cec.ircontrol.setup;

import ch.cec.ircontrol.event.EventHandler;
import ch.cec.ircontrol.setup.dialogs.EventHandlerDialog;
import ch.cec.ircontrol.widget.AbstractWidget;

class EditEventHandlerDialog extends EventHandlerDialog {
	final ControlSetupDialog dialog;
	final EventHandler original;
	EditEventHandlerDialog(ControlSetupDialog dialog,
					   AbstractWidget widget,
					   EventHandler editor,
					   EventHandler original) {
		super(widget,editor);
		this.dialog=dialog;
		this.original=original;
	}
	@Override
	public void onClosed() {
		super.onClosed();
		// a new handler is added, an edited one only needs a refresh of the list
		if (original==null) {
			EventHandler handler = getEditor();
			dialog.eventAdapter.add(handler);
			dialog.control.addEventHandler(handler);
		} else {
			dialog.eventAdapter.notifyDataSetChanged();
		}
	}	
}
