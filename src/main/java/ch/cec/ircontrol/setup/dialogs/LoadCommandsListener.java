/*
 * Loads the commands for the gateway chosen in the command setup's spinner when the button is
 * tapped. Harmony and Sony gateways load by a device id read from the profile editor, OpenHab
 * loads without one, and these three then commit the profile's device. Five IR gateway types open
 * an import dialog for a device created from the profile instead, with no commit; any other
 * gateway does nothing.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.view.View;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.SonyGatewaySetup;
import ch.cec.ircontrol.gateway.IRTransGateway;
import ch.cec.ircontrol.gateway.SonyIrGateway;
import ch.cec.ircontrol.harmony.HarmonyDeviceEditor;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.irblaster.IRBlasterGateway;
import ch.cec.ircontrol.irdroid.IrDroidGateway;
import ch.cec.ircontrol.itach.GcItachDevice;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.openhab.OpenHabGateway;
import ch.cec.ircontrol.widget.DisplayScaler;

class LoadCommandsListener extends DebouncedClickListener
{
    final CommandSetupDialog dialog;

    LoadCommandsListener(final CommandSetupDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void onSingleClick(final View view) {
        // The profile is cast to the editor type that goes with the gateway, so a Harmony gateway
        // needs a HarmonyDeviceEditor profile and a Sony gateway a SonyGatewaySetup profile, or
        // the cast throws.
        if (this.dialog.commandSetup.gatewaySpinner.getSelectedItem() instanceof HarmonyGateway) {
            final HarmonyGateway harmonyGateway = (HarmonyGateway)this.dialog.commandSetup.gatewaySpinner.getSelectedItem();
            final String deviceIdText = ((HarmonyDeviceEditor)this.dialog.commandSetup.profile).getDeviceIdText();
            this.dialog.loadCommands(harmonyGateway, deviceIdText);
        }
        else if (this.dialog.commandSetup.gatewaySpinner.getSelectedItem() instanceof SonyIrGateway) {
            final SonyIrGateway sonyIrGateway = (SonyIrGateway)this.dialog.commandSetup.gatewaySpinner.getSelectedItem();
            final String deviceId = ((SonyGatewaySetup)this.dialog.commandSetup.profile).getDeviceId();
            this.dialog.loadCommands(sonyIrGateway, deviceId);
        }
        else if (!(this.dialog.commandSetup.gatewaySpinner.getSelectedItem() instanceof OpenHabGateway)) {
            // Gateways without a command list of their own import codes through a dialog instead
            if (this.dialog.commandSetup.gatewaySpinner.getSelectedItem() instanceof IrDroidGateway || this.dialog.commandSetup.gatewaySpinner.getSelectedItem() instanceof IRTransGateway || this.dialog.commandSetup.gatewaySpinner.getSelectedItem() instanceof IRBlasterGateway || this.dialog.commandSetup.gatewaySpinner.getSelectedItem() instanceof ch.cec.ircontrol.broadlink.BroadlinkGateway || this.dialog.commandSetup.gatewaySpinner.getSelectedItem() instanceof ItachGateway) {
                final Device2 device = this.dialog.commandSetup.profile.createDevice();
                // A GcItachDevice gets the ControlTower import; every other device of these
                // gateways gets the generic code import.
                if (device instanceof GcItachDevice) {
                    new ControlTowerImportDialog(this, IRControlApplication.getCurrentActivity(), device, DisplayScaler.scaleValue(330), DisplayScaler.scaleValue(30)).showDialog();
                    return;
                }
                new CodeImportDialog(this, IRControlApplication.getCurrentActivity(), device, DisplayScaler.scaleValue(330), DisplayScaler.scaleValue(30)).showDialog();
            }
            // Returns before commitDevice, so the import paths and unsupported gateways leave the
            // profile's device uncommitted.
            return;
        }
        else {
            // OpenHab needs no device id, so null is passed.
            final OpenHabGateway openHabGateway = (OpenHabGateway)this.dialog.commandSetup.gatewaySpinner.getSelectedItem();
            this.dialog.loadCommands(openHabGateway, null);
        }
        // Reached only from the Harmony, Sony and OpenHab branches.
        this.dialog.commandSetup.profile.commitDevice();
    }
}
