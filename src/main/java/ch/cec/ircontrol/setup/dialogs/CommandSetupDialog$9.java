package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.itach.GetDevicesCommand;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

class CommandSetupDialog$9 extends TaskBase
{
    final CommandSetupDialog this$0;
    final ItachGateway gateway;

    CommandSetupDialog$9(final CommandSetupDialog this$0, final ItachGateway gateway) {
        this.this$0 = this$0;
        this.gateway = gateway;
    }
    
    @Override
    public void perform() {
        final GetDevicesCommand getDevicesCommand = new GetDevicesCommand();
        // This call blocks until the gateway answers, so the task must not run on the UI thread.
        this.gateway.executeRequest(getDevicesCommand);
        // Loading is only offered once the gateway reports devices without error
        if (getDevicesCommand.getError() == null && getDevicesCommand.getDeviceCount() > 0) {
            ThreadPool.execute(new CommandSetupDialog$9$1(this));
        }
    }
}
