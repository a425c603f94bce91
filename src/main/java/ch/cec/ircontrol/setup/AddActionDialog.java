/*
 * Dialog for adding one action to the control being edited. fillContent shows only a type combo.
 * Picking a type lets ActionTypeListener set the action, editor and editorLayout fields and build
 * that type's form, while ActionTypeFormListener keeps the OK button in step with the form's
 * validity. On OK the editor is confirmed, appended to the actions list, and its action is added
 * to the control. getHelpUrl picks a manual page from the action's class and the language.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.action.ActionType;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.action.CommandAction;
import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.action.RadioControlAction;
import ch.cec.ircontrol.action.ContextMenuAction;
import ch.cec.ircontrol.action.MacroAction;
import ch.cec.ircontrol.action.MyStromAction;
import ch.cec.ircontrol.action.PageAction;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.action.HttpAction;
import ch.cec.ircontrol.chromecast.ChromecastAction;
import ch.cec.ircontrol.openhab.ValueAction;
import ch.cec.ircontrol.hue.HueActionCommand;

class AddActionDialog extends DialogView {
	final ControlSetupDialog dialog;
	final AbstractWidget widget;
	/**
	 * Set by ActionTypeListener. It is null until the first type is chosen and is replaced by a
	 * new layout on each type change.
	 */
	RelativeLayout editorLayout;
	/**
	 * The action being built. It is null before a type is picked.
	 */
	Action action;
	/**
	 * The editor for action. onConfirm dereferences it, so a type must have been chosen before OK
	 * is pressed.
	 */
	ActionEditor editor;
	AddActionDialog(ControlSetupDialog dialog,Activity host, int x, int y, int width, int height,AbstractWidget widget) {
		super(host, x, y, width, height);
		this.dialog=dialog;
		this.widget=widget;
	}
	@Override
	public void onConfirm() {
		// The editor is confirmed first. Then that same editor object goes into the list and its
		// action into the control, so the list row and the control refer to one action.
		editor.onConfirm();
		dialog.page.actionAdapter.add(editor);
		// Redraws the list so the new row shows at its end.
		dialog.page.actionAdapter.notifyDataSetChanged();
		dialog.control.addAction(action);
		super.onConfirm();
	}
	@Override
	public void fillContent(RelativeLayout host, Object args) {
		// Three columns 135, 265 and 6 wide (scaled): the label, the combo, and a narrow trailing
		// column.
		FormBuilder formBuilder = new FormBuilder(host,3);
		formBuilder.setColumnWidths(new int [] {DisplayScaler.scaleValue(135),
												DisplayScaler.scaleValue(265),
												DisplayScaler.scaleValue(6)
												});
		formBuilder.setTopOffset(DisplayScaler.scaleValue(13));
		formBuilder.addLabel("Action Type");
		ComboBox comboBox = formBuilder.addSlider();
		formBuilder.setFieldBackground(comboBox, true);	
		formBuilder.newRow();
		comboBox.setInput(ActionType.getAvailableTypes());
		// Passing host lets the listener place each type's form inside this dialog's content area.
		comboBox.addSelectionListener(new ActionTypeListener(this,host));
	}
	@Override
	public String getHelpUrl(String lang) {
		// Only the exact string "de" selects the German pages. Any other language, including null,
		// takes the English branch.
		if ("de".equals(lang)) {
			// The instanceof tests run in this order and the first match wins. While no type is
			// picked, action is null, no test matches, and the general actions page is returned.
			if (action instanceof BluesoundAction) {
				return "http://docs.example/handbuch/layouts/actions/bluesound-action/";
			} else if (action instanceof ChromecastAction) {		
				return "http://docs.example/handbuch/layouts/actions/chromecast-action/";
			} else if (action instanceof CommandAction) {		
				return "http://docs.example/handbuch/layouts/actions/command-action/";
			} else if (action instanceof ColorAction) {		
				return "http://docs.example/handbuch/layouts/actions/farb-action/";
			} else if (action instanceof RadioControlAction) {		
				return "http://docs.example/handbuch/layouts/actions/funksignal-action/";
			} else if (action instanceof ContextMenuAction) {		
				return "http://docs.example/handbuch/layouts/actions/kontextmenu-action/";
			} else if (action instanceof MacroAction) {		
				return "http://docs.example/handbuch/layouts/actions/macro-action/";
			} else if (action instanceof MyStromAction) {		
				return "http://docs.example/handbuch/layouts/actions/mystrom-action/";
			} else if (action instanceof ValueAction) {		
				return "http://docs.example/handbuch/layouts/actions/openhab-action/";				
			} else if (action instanceof PageAction) {		
				return "http://docs.example/handbuch/layouts/actions/page-action/";				
			} else if (action instanceof HueActionCommand) {		
				return "http://docs.example/handbuch/layouts/actions/philips-hue-action/";					
			} else if (action instanceof IrAction) {		
				return "http://docs.example/handbuch/layouts/actions/infrarot-action/";						
			} else if (action instanceof HttpAction) {		
				return "http://docs.example/handbuch/layouts/actions/http-action/";					
			} else {
				return "http://docs.example/handbuch/layouts/actions/";
			}
		} else {
			if (action instanceof BluesoundAction) {
				return "http://docs.example/manual/layouts/actions/bluesound-action/";
			} else if (action instanceof ChromecastAction) {		
				return "http://docs.example/manual/layouts/actions/chromecast-action/";
			} else if (action instanceof CommandAction) {		
				return "http://docs.example/manual/layouts/actions/command-action/";
			} else if (action instanceof ColorAction) {		
				return "http://docs.example/manual/layouts/actions/color-action/";
			} else if (action instanceof RadioControlAction) {		
				return "http://docs.example/manual/layouts/actions/color-action/";
			} else if (action instanceof ContextMenuAction) {		
				return "http://docs.example/manual/layouts/actions/context-menu-action/";
			} else if (action instanceof MacroAction) {		
				return "http://docs.example/manual/layouts/actions/macro-action/";
			} else if (action instanceof MyStromAction) {		
				return "http://docs.example/manual/layouts/actions/mystrom-action/";
			} else if (action instanceof ValueAction) {		
				return "http://docs.example/manual/layouts/actions/openhab-action/";				
			} else if (action instanceof PageAction) {		
				return "http://docs.example/manual/layouts/actions/page-action/";				
			} else if (action instanceof HueActionCommand) {		
				return "http://docs.example/manual/layouts/actions/philips-hue-action/";					
			} else if (action instanceof IrAction) {		
				return "http://docs.example/manual/layouts/actions/infrared-action/";						
			} else if (action instanceof HttpAction) {		
				return "http://docs.example/manual/layouts/actions/http-action/";					
			} else {
				return "http://docs.example/manual/layouts/actions/";
			}
		}
	}
	@Override
	public void close() {
		super.close();
	}
}
