/*
 * Gateway edit form that adds a "Send Test" button below the inherited fields. Pressing it re-runs
 * the gateway's initialize, refreshing emitter detection, then opens an IrTestSetupPanel dialog
 * for this gateway on the current activity.
 */
package ch.cec.ircontrol.irblaster;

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

public class IRBlasterGatewayEditor extends GatewayEditor {

    public IRBlasterGatewayEditor(Gateway gateway) {
        super(gateway);
    }

    @Override
    public void bind(FormBuilder formBuilder) {
        super.bind(formBuilder);
        ShiftButton sendButton = new ShiftButton(formBuilder.getContainer().getContext());

        sendButton.setShiftedText("Send Test", 16);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(60));
        // The top margin comes from the builder's current offset, placing the button below the
        // rows already added; all sizes are scaled for the display.
        params.setMargins(DisplayScaler.scaleValue(13), formBuilder.getTopOffset(), 0, 0);
        sendButton.setLayoutParams(params);
        sendButton.setBackgroundResource(R.drawable.setupbutton);
        formBuilder.getContainer().addView(sendButton);

        sendButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Re-initializing makes sure irManager is set before a test send, even if the
                // gateway was never initialized.
                getGateway().initialize();
                Activity context = IRControlApplication.getCurrentActivity();
                IrTestSetupPanel sendTest = new IrTestSetupPanel(context, DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(500),
                        DisplayScaler.scaleValue(450));
                sendTest.setTitle("IRBlaster Send Test");
                // The cast requires the edited gateway to be an IRBlasterGateway.
                sendTest.setGateway((IRBlasterGateway) getGateway());
                sendTest.showDialog();
            }
        });
        // The button was added straight to the container rather than through the builder, and
        // these two rows move the builder past it.
        formBuilder.newRow();
        formBuilder.newRow();
    }
}
