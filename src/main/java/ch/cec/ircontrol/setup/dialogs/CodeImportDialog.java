/*
 * Import dialog that passes each batch of parsed IR codes to its parent class and then adds the
 * same codes to the command setup dialog.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;

import ch.cec.ircontrol.irdb.IrCode;
import ch.cec.ircontrol.device.Device2;

class CodeImportDialog extends DataImportDialog
{
    final LoadCommandsListener clickListener;

    CodeImportDialog(final LoadCommandsListener clickListener, final Activity activity, final Device2 device, final int n, final int n2) {
        super(activity, device, n, n2);
        this.clickListener = clickListener;
    }
    
    @Override
    public void onCodesParsed(final IrCode[] array) {
        super.onCodesParsed(array);
        // The setup dialog is reached through the listener that opened this import.
        this.clickListener.dialog.addCommands(array);
    }
}
