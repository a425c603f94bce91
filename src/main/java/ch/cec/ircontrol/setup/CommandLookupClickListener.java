/*
 * After a debounced click, opens a command-selection dialog for one layout control node and fills
 * it with the commands of the template's current device. The label, command, node and checkables
 * map are kept here for CommandLookupDialog, which reads them on confirm to show and assign the
 * chosen id and to mark the node as bound.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.setup.dialogs.CommandSelectDialog;
import ch.cec.ircontrol.setup.page.LayoutTemplateSetup;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.HashMap;

class CommandLookupClickListener extends DebouncedClickListener {
   final LayoutTemplateSetup template;
   /**
    * Maps each control node to its checkable button; it is read on confirm to check the node's
    * button.
    */
   final HashMap<LayoutTemplateSetup.ControlNode, CheckableButton> checkables;
   final TextView label;
   final Command command;
   final IrAction action;
   final LayoutTemplateSetup.ControlNode node;

   CommandLookupClickListener(LayoutTemplateSetup template, HashMap<LayoutTemplateSetup.ControlNode, CheckableButton> checkables, TextView label, Command command, IrAction action, LayoutTemplateSetup.ControlNode node) {
      this.template = template;
      this.checkables = checkables;
      this.label = label;
      this.command = command;
      this.action = action;
      this.node = node;
   }

   @Override
   public void onSingleClick(View v) {
      // The device is null when no device is selected; the dialog then lists no commands.
      Device2 device = this.template.getDevice();
      // The dialog is attached to whichever activity the application reports as current.
      Activity activity = IRControlApplication.getCurrentActivity();
     // The size is scaled from 400 by 133. The dialog is shown before the commands are added, so
     // its list fills after it is on screen.
     CommandSelectDialog dialog = new CommandLookupDialog(this, activity, DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(133));
      dialog.showDialog();
      if (device != null) {
         dialog.addCommands(device.getCommands());
      }
   }
}
