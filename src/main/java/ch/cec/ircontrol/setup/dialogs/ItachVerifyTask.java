/*
 * Background task that asks an iTach gateway for its devices and, only if the request reports no
 * error and at least one device, queues a UI-thread task that enables the setup dialog's load
 * button.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.itach.GetDevicesCommand;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

class ItachVerifyTask extends TaskBase
{
    final CommandSetupDialog dialog;
    final ItachGateway gateway;

    ItachVerifyTask(final CommandSetupDialog dialog, final ItachGateway gateway) {
        this.dialog = dialog;
        this.gateway = gateway;
    }
    
    @Override
    public void execute() {
        final GetDevicesCommand getDevicesCommand = new GetDevicesCommand();
        // The error and device count are read right after the call, so the request must complete
        // before it returns.
        this.gateway.executeRequest(getDevicesCommand);
        // Loading is only offered once the gateway reports devices without error
        if (getDevicesCommand.getError() == null && getDevicesCommand.getDeviceCount() > 0) {
            ThreadPool.executeOnUiThread(new LoadButtonEnableTask(this));
        }
    }
}
