/*
 * UI-thread task that enables the load button of the setup dialog reached through its verify task.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.util.TaskBase;

class LoadButtonEnableTask extends TaskBase
{
    final ItachVerifyTask task;

    LoadButtonEnableTask(final ItachVerifyTask task) {
        this.task = task;
    }

    @Override
    public void execute() {
        this.task.dialog.loadButton.setEnabled(true);
    }
}
