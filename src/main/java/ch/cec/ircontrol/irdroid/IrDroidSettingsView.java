/*
 * Adds a "Send Test" button to the gateway settings form. Tapping it opens an IrTestSetupPanel
 * bound to the edited IrDroidGateway, so a transmission can be tried from the setup screen.
 */
package ch.cec.ircontrol.irdroid;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.IrTestSetupPanel;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.GatewayEditor;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;

public class IrDroidSettingsView extends GatewayEditor {
    @Override
    public void bind(FormBuilder formBuilder) {
        super.bind(formBuilder);
        // The button sits at the form's current top offset, with its size and margin scaled by
        // DisplayScaler for the screen.
        ShiftButton button = new ShiftButton(formBuilder.getContainer().getContext());
        button.setShiftedText("Send Test", 16);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(60));
        layoutParams.setMargins(DisplayScaler.scaleValue(13), formBuilder.getTopOffset(), 0, 0);
        button.setLayoutParams(layoutParams);
        button.setBackgroundResource(R.drawable.setupbutton);
        formBuilder.getContainer().addView(button);
        button.setOnClickListener(new DebouncedClickListener(){
            @Override
            public void onSingleClick(View view) {
                Activity activity = IRControlApplication.getCurrentActivity();
                // The panel's position and size are given in unscaled units and run through
                // DisplayScaler like the button's.
                IrTestSetupPanel panel = new IrTestSetupPanel(activity, DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(500), DisplayScaler.scaleValue(450));
                panel.setTitle("IRDroid Send Test");
                // The cast holds when this view comes from IrDroidGateway.getEditItem, which
                // passes the gateway itself.
                panel.setGateway((IrDroidGateway) getGateway());
                panel.showDialog();
            }
        });
        // Two newRow calls reserve form space so that content added later starts below the button.
        formBuilder.newRow();
        formBuilder.newRow();
    }

    public IrDroidSettingsView(Gateway gateway) {
        super(gateway);
    }
}
