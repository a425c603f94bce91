/*
 * Entry point that opens the macro dialog for a given macro. The title is Create Macro when the
 * macro's controller is SetupMode.create and Edit Macro otherwise. MacroDialog calls onDismiss
 * back after its confirm.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;

import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.widget.DisplayScaler;

public class MacroEditor {

    public void show(Activity activity, Macro macro) {

        DialogView dlg = new MacroDialog(this, activity,
                DisplayScaler.scaleValue(200),
                DisplayScaler.scaleValue(145),
                DisplayScaler.scaleValue(580),
                DisplayScaler.scaleValue(465),
                macro, activity);

        dlg.showDialog();
        dlg.setTitle(macro.getController().equals(SetupMode.create) ? "Create Macro" : "Edit Macro");
    }

    public void onDismiss() {

    }
}
