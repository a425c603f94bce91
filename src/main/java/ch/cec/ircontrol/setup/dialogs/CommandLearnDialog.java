/*
 * Confirms a learn dialog that belongs to the command setup dialog. A new or forced-new learn adds
 * the learned model to the list and to the remote; editing an existing command only redraws the
 * list. If the learning editor is a LearnEditor that reports a converted protocol, that protocol
 * is preselected on the remote's device editor, but only when that editor has no protocol chosen
 * yet. The remote is saved at the end on every path.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.CommandEditor;
import ch.cec.ircontrol.command.LearnEditor;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.device.IrTransDeviceEditor;
import ch.cec.ircontrol.irdroid.IrDroidDeviceEditor;
import ch.cec.ircontrol.itach.ItachIrEditor;
import ch.cec.ircontrol.broadlink.ProtocolEditor;

class CommandLearnDialog extends LearnDialog {
  final CommandSetupDialog dialog;
  /**
   * The command being edited, or null when a new command is learned.
   */
  final Command command;
  /**
   * When true, the learned model is added as a new entry even though an existing command was
   * passed.
   */
  final boolean forceNew;

  CommandLearnDialog(CommandSetupDialog dialog, final Command command, final boolean forceNew) {
    super();
    this.dialog = dialog;
    this.command = command;
    this.forceNew = forceNew;
    }

    @Override
    public void onConfirm() {
      super.onConfirm();
      // A null command means a fresh learn; forceNew makes the same add path run for an edited
      // command too.
      if (this.command == null || this.forceNew) {
        Command command = getModel();
        this.dialog.adapter.add(command);
        CommandSetup.remoteOf(this.dialog.setup).addCommand(command);
      } else {
        // Nothing is added here, so the list is only redrawn to reflect changes to the existing
        // command.
        this.dialog.adapter.notifyDataSetChanged();
      }

      // getDevice returns the editor used for learning; only a LearnEditor can report a converted
      // protocol.
      CommandEditor editor = getDevice();
      if (editor instanceof LearnEditor) {
        LearnEditor le = (LearnEditor)editor;
        if (le.getConvertedProtocol() != null) {
          IrProtocol protocol = le.getConvertedProtocol();
          if (le.getConvertedProtocol() != null) {
            // preselect the learned protocol on the device editor if none is chosen yet
            if (CommandSetup.deviceOf(this.dialog.setup) instanceof IrTransDeviceEditor) {
              if (((IrTransDeviceEditor)CommandSetup.deviceOf(this.dialog.setup)).getSelectedProtocolName() == null) {
                ((IrTransDeviceEditor)CommandSetup.deviceOf(this.dialog.setup)).selectProtocol(protocol);
              }
            } else {
              // Each editor type has its own getter for the current choice, and a non-null choice
              // is kept so that a selection already made is not overwritten.
              if (CommandSetup.deviceOf(this.dialog.setup) instanceof ProtocolEditor) {
                if (((ProtocolEditor)CommandSetup.deviceOf(this.dialog.setup)).getSelectedProtocol() == null) {
                  ((ProtocolEditor)CommandSetup.deviceOf(this.dialog.setup)).setSelected(protocol);
                }
              } else {
                if (CommandSetup.deviceOf(this.dialog.setup) instanceof IrDroidDeviceEditor) {
                  if (((IrDroidDeviceEditor)CommandSetup.deviceOf(this.dialog.setup)).getProtocol() == null) {
                    ((IrDroidDeviceEditor)CommandSetup.deviceOf(this.dialog.setup)).selectProtocol(protocol);
                  }
                } else if (CommandSetup.deviceOf(this.dialog.setup) instanceof ItachIrEditor &&
                  ((ItachIrEditor)CommandSetup.deviceOf(this.dialog.setup)).getProtocolName() == null) {
                  ((ItachIrEditor)CommandSetup.deviceOf(this.dialog.setup)).selectProtocol(protocol);
                }
              }
            }
          }
        }
      }
      // The save runs whether or not a protocol was preselected.
      CommandSetup.remoteOf(this.dialog.setup).save();
    }
}
