package ch.cec.ircontrol.setup.dialogs;

import android.view.View;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.SonyGatewaySetup;
import ch.cec.ircontrol.gateway.IRTransGateway;
import ch.cec.ircontrol.gateway.SonyIrGateway;
import ch.cec.ircontrol.generic.GenericGateway;
import ch.cec.ircontrol.harmony.HarmonyDeviceEditor;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.irblaster.IRBlasterGateway;
import ch.cec.ircontrol.irdroid.IrDroidGateway;
import ch.cec.ircontrol.itach.GcItachDevice;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.openhab.OpenHabGateway;
import ch.cec.ircontrol.widget.DisplayScaler;

class CommandSetupDialog$8 extends DebouncedClickListener
{
    final CommandSetupDialog this$0;

    CommandSetupDialog$8(final CommandSetupDialog this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void onSingleClick(final View view) {
        // The branch order matters: Harmony, Sony and openHAB gateways read their command lists
        // directly, and the rest import codes through a dialog.
        if (CommandSetup.access$6900(this.this$0.this$0).getSelectedItem() instanceof HarmonyGateway) {
            final HarmonyGateway harmonyGateway = (HarmonyGateway)CommandSetup.access$6900(this.this$0.this$0).getSelectedItem();
            final String deviceIdText = ((HarmonyDeviceEditor)CommandSetup.access$7000(this.this$0.this$0)).getDeviceIdText();
            CommandSetupDialog.access$3900(this.this$0, harmonyGateway, deviceIdText);
        }
        else if (CommandSetup.access$6900(this.this$0.this$0).getSelectedItem() instanceof SonyIrGateway) {
            final SonyIrGateway sonyIrGateway = (SonyIrGateway)CommandSetup.access$6900(this.this$0.this$0).getSelectedItem();
            // The device editor must be a SonyGatewaySetup whenever a Sony gateway is selected, or
            // this cast fails.
            final String deviceId = ((SonyGatewaySetup)CommandSetup.access$7000(this.this$0.this$0)).getDeviceId();
            CommandSetupDialog.access$3900(this.this$0, sonyIrGateway, deviceId);
        }
        else if (!(CommandSetup.access$6900(this.this$0.this$0).getSelectedItem() instanceof OpenHabGateway)) {
            // Gateways without a command list of their own import codes through a dialog instead
            if (CommandSetup.access$6900(this.this$0.this$0).getSelectedItem() instanceof IrDroidGateway || CommandSetup.access$6900(this.this$0.this$0).getSelectedItem() instanceof IRTransGateway || CommandSetup.access$6900(this.this$0.this$0).getSelectedItem() instanceof IRBlasterGateway || CommandSetup.access$6900(this.this$0.this$0).getSelectedItem() instanceof GenericGateway || CommandSetup.access$6900(this.this$0.this$0).getSelectedItem() instanceof ItachGateway) {
                // The device is created from the editor's current values, so the import dialog
                // works on unsaved settings.
                final Device2 device = CommandSetup.access$7000(this.this$0.this$0).createDevice();
                // iTach devices get the control tower dialog, and every other gateway gets the
                // generic data import dialog.
                if (device instanceof GcItachDevice) {
                    new CommandSetupDialog$8$1(this, IRControlApplication.getCurrentActivity(), device, DisplayScaler.scaleValue(330), DisplayScaler.scaleValue(30)).showDialog();
                    return;
                }
                new CommandSetupDialog$8$2(this, IRControlApplication.getCurrentActivity(), device, DisplayScaler.scaleValue(330), DisplayScaler.scaleValue(30)).showDialog();
            }
            // The import paths return here without committing the device; only the direct command
            // list paths reach commitDevice.
            return;
        }
        else {
            final OpenHabGateway openHabGateway = (OpenHabGateway)CommandSetup.access$6900(this.this$0.this$0).getSelectedItem();
            // openHAB needs no device id, so null is passed.
            CommandSetupDialog.access$3900(this.this$0, openHabGateway, null);
        }
        // This runs only after a Harmony, Sony or openHAB command list has been requested.
        CommandSetup.access$7000(this.this$0.this$0).commitDevice();
    }
}
