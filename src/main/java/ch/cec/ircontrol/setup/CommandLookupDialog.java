/*
 * Handles confirmation of a command choice. The chosen id is written into the listener's label and
 * into a command, and then the listener's node is marked bound and its button is checked.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.setup.dialogs.CommandSelectDialog;

class CommandLookupDialog extends CommandSelectDialog {
   final CommandLookupClickListener listener;

   CommandLookupDialog(CommandLookupClickListener this$0, Activity activity, int width, int height) {
      super(activity, width, height);
      this.listener = this$0;
   }

   @Override
   public void onConfirm() {
      // The base confirmation runs before any of the listener's state is touched.
      super.onConfirm();
      // The label shows the selected id whichever branch below runs.
      this.listener.label.setText(this.getSelectedCommand().getCommandId());
      Command command;
      String commandId;
      // An existing command takes the chosen id. Otherwise the selected device's default command
      // gets the chosen id as well. With no device, nothing is assigned.
      if (this.listener.command != null) {
         command = this.listener.command;
         commandId = this.getSelectedCommand().getCommandId();
         command.setCommandId(commandId);
      } else {
         Device2 device = this.listener.template.getDevice();
         if (this.listener.command == null && device != null) {
            command = device.newCommand();
            commandId = this.getSelectedCommand().getCommandId();
            command.setCommandId(commandId);
         }
      }

      // Binding and checking happen in every case, even when no device was available to assign a
      // command to.
      this.listener.node.setBound(true);
      CheckableButton checkableButton = (CheckableButton)this.listener.checkables.get(this.listener.node);
      // A node with no entry in the map has no button to check.
      if (checkableButton != null) {
         checkableButton.setChecked(true);
      }

   }
}
