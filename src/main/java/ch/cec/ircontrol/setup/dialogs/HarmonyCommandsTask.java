/*
 * Fetches a Harmony device's actions in the background. It initializes the gateway and then the
 * edited remote for the given device id. It then asks the gateway for that device's commands and
 * posts them to the dialog's layout, so that HarmonyCommandsResult applies them on the UI thread.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.command.HarmonyCommand;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.harmony.HarmonyDevice;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.util.TaskBase;

class HarmonyCommandsTask extends TaskBase {
  final CommandSetupDialog dialog;
  final Gateway gateway;
  final String deviceId;
  final Device2 remote;

  HarmonyCommandsTask(CommandSetupDialog dialog, final Gateway gateway, final String deviceId, final Device2 remote) {
    super();
    this.dialog = dialog;
    this.gateway = gateway;
    this.deviceId = deviceId;
    this.remote = remote;
    }

    @Override
    public void execute() {
    gateway.initialize();
    // The casts require the edited remote to be a HarmonyDevice and the gateway a HarmonyGateway;
    // anything else throws ClassCastException.
    HarmonyDevice device = (HarmonyDevice) CommandSetup.remoteOf(dialog.setup);
    device.initialize(deviceId);
    HarmonyCommand[] commands = ((HarmonyGateway) gateway).getDeviceActions(remote, deviceId);
    // View.post queues the result on the main thread, where the adapter and views are changed.
    dialog.contentLayout.post(new HarmonyCommandsResult(this, commands));
  }

    @Override
    public void onFinish() {
    super.onFinish();
  }
}
