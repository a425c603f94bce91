/*
 * Toggles the drawer at the start edge of the activity shown when the action runs. run2 runs on
 * the caller's thread, which execute may first have put to sleep for the delay. The drawer is
 * looked up there, but it is opened or closed inside runOnUiThread, and its open state is read
 * there too.
 */
package ch.cec.ircontrol.action;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import org.w3c.dom.Node;

/**
 * Action that opens the context menu of the current control page (the drawer at its start edge),
 * or closes it when it is open, like the menu button of the page.
 */
public class ContextMenuAction extends Action {

	public ContextMenuAction() {
		super("");
	}

	public ContextMenuAction(Node node) {
		super(node);
	}

	@Override
	protected void run2() {
		final Activity activity = IRControlApplication.getCurrentActivity();
		// With no current activity the action does nothing and logs nothing.
		if (activity == null) {
			return;
		}
		final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		// Pages whose layout has no drawer_layout view give null here.
		if (drawer == null) {
			Log.logError("Context menu not available on this page", LogCategory.ACTION);
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (drawer.isDrawerOpen(Gravity.START)) {
					drawer.closeDrawer(Gravity.START);
				} else {
					drawer.openDrawer(Gravity.START);
				}
			}
		});
	}

	@Override
	public String getTypeName() {
		return "CONTEXTMENU";
	}

	@Override
	public String getDisplayName() {
		return "Context Menu Action";
	}

	@Override
	public Action copy() {
		ContextMenuAction copy = new ContextMenuAction();
		onEvent(copy);
		return copy;
	}

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public ActionEditor createEditor() {
		// The plain editor: the action has no fields of its own, so the form shows only the
		// trigger row.
		return new ActionEditor(this);
	}

	@Override
	public EditableItem getEditItem() {
		return createEditor();
	}
}
