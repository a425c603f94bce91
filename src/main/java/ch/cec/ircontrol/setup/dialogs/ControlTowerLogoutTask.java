/*
 * Background task whose only work is to log out of the given ControlTower.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.irdb.ControlTower;

class ControlTowerLogoutTask extends TaskBase {
  final CommandSetupDialog dialog;
  final ControlTower controlTower;

  ControlTowerLogoutTask(CommandSetupDialog dialog, final ControlTower controlTower) {
    super();
    this.dialog = dialog;
    this.controlTower = controlTower;
    }

    @Override
    public void execute() {
    controlTower.logout();
  }
}
