/*
 * Builds openHAB item commands in the background for the thing selected in the device editor,
 * using a device created from that editor. It posts the result to the dialog, where
 * OpenHabItemsResult applies it on the UI thread.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.openhab.ItemCommand;
import ch.cec.ircontrol.openhab.OpenHabDevice;
import ch.cec.ircontrol.openhab.OpenHabDeviceEditor;
import ch.cec.ircontrol.openhab.OpenHabGateway;
import ch.cec.ircontrol.openhab.OpenHabThing;
import ch.cec.ircontrol.util.TaskBase;

class OpenHabItemsTask extends TaskBase {
  final CommandSetupDialog dialog;
  final Gateway gateway;

  OpenHabItemsTask(CommandSetupDialog dialog, final Gateway gateway) {
    super();
    this.dialog = dialog;
    this.gateway = gateway;
    }

    @Override
    public void execute() {
    // Requires the device editor to be an OpenHabDeviceEditor and the gateway an OpenHabGateway;
    // otherwise the casts throw ClassCastException.
    OpenHabThing thing = ((OpenHabDeviceEditor) CommandSetup.deviceOf(dialog.setup)).getSelectedThing();
    ItemCommand[] commands = ((OpenHabGateway) gateway).buildCommands((OpenHabDevice) CommandSetup.deviceOf(dialog.setup).createDevice(), thing);
    dialog.contentLayout.post(new OpenHabItemsResult(this, commands));
  }
}
