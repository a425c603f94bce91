/*
 * Fetches Sony key commands in the background. It initializes the gateway, creates a Sony device
 * from the editor and initializes it with the device id. It then polls until commands arrive or
 * the retry limit runs out, and posts whatever it has to the dialog.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.command.SonyCommand;
import ch.cec.ircontrol.device.SonyIrDevice;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.util.TaskBase;

class SonyCommandsTask extends TaskBase {
  final CommandSetupDialog dialog;
  final Gateway gateway;
  final String deviceId;

  SonyCommandsTask(CommandSetupDialog dialog, final Gateway gateway, final String deviceId) {
    super();
    this.dialog = dialog;
    this.gateway = gateway;
    this.deviceId = deviceId;
    }

    @Override
    public void execute() throws InterruptedException {
    gateway.initialize();
    // Requires the editor to create a SonyIrDevice; any other device type throws
    // ClassCastException.
    SonyIrDevice sonyDevice = (SonyIrDevice) CommandSetup.deviceOf(dialog.setup).createDevice();
    sonyDevice.initializeWithName(deviceId);
    SonyCommand[] commands = sonyDevice.createKeyCommands();
    // ix++ compares the old value, so counts 0 to 49 pass and at most 50 sleeps run, about 10000
    // ms in all. An interrupt during a sleep propagates out of execute.
    int ix = 0;
    // wait up to 50 times 200 ms for the commands to arrive
    while (commands.length == 0 && (ix++) < 50) {
      Thread.sleep(200L);
      commands = sonyDevice.createKeyCommands();
    }

    // If the polling limit runs out, the empty array is still posted, so the list ends up empty.
    dialog.contentLayout.post(new SonyCommandsResult(this, commands));
  }
}
