/*
 * Wraps a context and an intent so that running this action starts the service the intent names.
 * It is built already marked as executed, and its display name, editor, copy and clone are all
 * null.
 */
package ch.cec.ircontrol.homewidget;

import android.content.Context;
import android.content.Intent;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.controls.EditableItem;

/**
 * an Action that starts the RemoteViewService with the given intent
 */
public class UpdateWidgetAction extends Action {
	private Context context;
	private Intent intent;

	public UpdateWidgetAction(Context context, Intent intent) {
		super();
		this.context = context;
		this.intent = intent;
		markExecuted();
	}

	@Override
	protected void run2() {
		context.startService(intent);
	}

	@Override
	public String getTypeName() {
		return "UpdateWidgetAction";
	}

	@Override
	public String getDisplayName() {
		return null;
	}

	@Override
	public Action copy() {
		return null;
	}

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public ActionEditor createEditor() {
		return null;
	}

	@Override
	public EditableItem getEditItem() {
		return createEditor();
	}


}
