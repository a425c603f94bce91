package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.util.TaskBase;

class CommandSetupDialog$9$1 extends TaskBase
{
    final CommandSetupDialog$9 task;

    CommandSetupDialog$9$1(final CommandSetupDialog$9 task) {
        this.task = task;
    }

    @Override
    public void perform() {
        // This re-enables the load button, so the button stays disabled when the gateway reports
        // an error or no devices.
        this.task.this$0.loadButton.setEnabled(true);
    }
}
