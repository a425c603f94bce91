/*
 * Dialog for adding one action to the macro being edited. fillContent shows only an action-type
 * combo box. Picking a type runs ActionTypePickListener, which sets the action, actionContainer
 * and actionItem fields and builds that type's form. On confirm, the editor is committed and
 * appended both to the list adapter and to the macro editor, so the list and the macro stay in
 * step. getHelpUrl chooses a help page by locale and by the concrete action class.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.action.ActionType;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.hue.HueActionCommand;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.action.CommandAction;
import ch.cec.ircontrol.action.ContextMenuAction;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.action.MacroAction;
import ch.cec.ircontrol.action.MyStromAction;
import ch.cec.ircontrol.action.PageAction;
import ch.cec.ircontrol.action.RadioControlAction;
import ch.cec.ircontrol.chromecast.ChromecastAction;
import ch.cec.ircontrol.openhab.ValueAction;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.widget.DisplayScaler;

class AddActionDialog extends DialogView {

    final MacroDialog macroDialog;

    AddActionDialog(MacroDialog macroDialog, Activity activity, int offsetX, int offsetY, int width, int height) {
        super(activity, offsetX, offsetY, width, height);
        this.macroDialog = macroDialog;
    }

    /**
     * Set by ActionTypePickListener on every type pick; it is null until the first pick.
     */
    Action action;
    /**
     * Holds the form of the type picked last; each new pick replaces it.
     */
    RelativeLayout actionContainer;

    /**
     * Editor for action. onConfirm dereferences it, so a type must have been picked before
     * confirming.
     */
    ActionEditor actionItem;

    @Override
    public void onConfirm() {

        // The editor is committed first, so the action appended below already carries the entered
        // values. It goes to both the adapter and the macro editor because each keeps its own
        // list.
        actionItem.onConfirm();
        macroDialog.actionAdapter.add(actionItem);
        macroDialog.macroEditor.addMacro(actionItem.getAction());
        super.onConfirm();
    }

    @Override
    public String getHelpUrl(String localeCode) {

        // The instanceof checks run top to bottom, so if one action class extends another, the
        // first matching branch wins. "de" gets the handbuch pages; any other locale code,
        // including null, gets the manual pages.
        if ("de".equals(localeCode)) {
            if (action instanceof BluesoundAction)
                return "http://docs.example/handbuch/layouts/actions/bluesound-action/";
            else if (action instanceof ChromecastAction)
                return "http://docs.example/handbuch/layouts/actions/chromecast-action/";
            else if (action instanceof CommandAction)
                return "http://docs.example/handbuch/layouts/actions/command-action/";
            else if (action instanceof ColorAction)
                return "http://docs.example/handbuch/layouts/actions/farb-action/";
            else if (action instanceof RadioControlAction)
                 return "http://docs.example/handbuch/layouts/actions/funksignal-action/";
            else if (action instanceof ContextMenuAction)
                return "http://docs.example/handbuch/layouts/actions/kontextmenu-action/";
            else if (action instanceof MacroAction)
                return "http://docs.example/handbuch/layouts/actions/macro-action/";
            else if (action instanceof MyStromAction)
                return "http://docs.example/handbuch/layouts/actions/mystrom-action/";
            else if (action instanceof ValueAction)
                return "http://docs.example/handbuch/layouts/actions/openhab-action/";
            else if (action instanceof PageAction)
                return "http://docs.example/handbuch/layouts/actions/page-action/";
            else if (action instanceof HueActionCommand)
                return "http://docs.example/handbuch/layouts/actions/philips-hue-action/";
            else if (action instanceof IrAction)
                return "http://docs.example/handbuch/layouts/actions/infrarot-action/";
            // Reached for types not listed above and when no type has been picked yet, because
            // instanceof is false for a null action.
            return "http://docs.example/handbuch/layouts/actions/";
        }
        if (action instanceof BluesoundAction)
            return "http://docs.example/manual/layouts/actions/bluesound-action/";
        else if (action instanceof ChromecastAction)
            return "http://docs.example/manual/layouts/actions/chromecast-action/";
        else if (action instanceof CommandAction)
            return "http://docs.example/manual/layouts/actions/command-action/";
        else if (action instanceof ColorAction)
            return "http://docs.example/manual/layouts/actions/color-action/";
        else if (action instanceof RadioControlAction)
            return "http://docs.example/manual/layouts/actions/color-action/";
        else if (action instanceof ContextMenuAction)
            return "http://docs.example/manual/layouts/actions/context-menu-action/";
        else if (action instanceof MacroAction)
            return "http://docs.example/manual/layouts/actions/macro-action/";
        else if (action instanceof MyStromAction)
            return "http://docs.example/manual/layouts/actions/mystrom-action/";
        else if (action instanceof ValueAction)
            return "http://docs.example/manual/layouts/actions/openhab-action/";
        else if (action instanceof PageAction)
            return "http://docs.example/manual/layouts/actions/page-action/";
        else if (action instanceof HueActionCommand)
            return "http://docs.example/manual/layouts/actions/philips-hue-action/";
        else if (action instanceof IrAction)
            return "http://docs.example/manual/layouts/actions/infrared-action/";
        return "http://docs.example/manual/layouts/actions/";
    }

    @Override
    public void fillContent(RelativeLayout contentLayout, Object param) {

        // The form has three columns: 133 for the label, 266 for the field and a 6-wide spacer.
        // This matches the widths ActionTypePickListener uses for the type-specific rows.
        FormBuilder fb = new FormBuilder(contentLayout, 3);
        fb.setColumnWidths(new int[]{
                DisplayScaler.scaleValue(133), DisplayScaler.scaleValue(266), DisplayScaler.scaleValue(6)});

        fb.setTopOffset(DisplayScaler.scaleValue(13));

        fb.addLabel("Action Type");

        ComboBox combo = fb.addSlider();
        fb.setFieldBackground(combo, true);
        fb.newRow();

        combo.setInput(ActionType.getAvailableTypes());

        // The listener receives contentLayout so that the per-type container is added to the same
        // layout as this combo box.
        combo.addSelectionListener(new ActionTypePickListener(this, contentLayout));
    }

    @Override
    public void close() {

        super.close();
    }
}
