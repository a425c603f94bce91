/*
 * Shows one of two message dialogs about the free edition's limit of 4 pages, each with a button
 * that opens the paid edition's store page. Both helpers take the current activity from
 * IRControlApplication and subclass MessageDialog, whose fillContent adds the buy button after the
 * default message content. showPageLimit also tells how many pages can still be imported and uses
 * a taller dialog; showFreeLimit shows only the short notice. Both set the title after showDialog.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.setup.MessageDialog;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;

public class FreeLimitDialogs {

    /**
     * The importable count is 4 minus the setups already stored, clamped at zero: 2 setups give 2,
     * 6 setups give max(0, -2) = 0.
     */
    public static void showPageLimit() {
        Activity activity = IRControlApplication.getCurrentActivity();

        MessageDialog dialog = new MessageDialog(activity, "In free version of IRControl, amount of pages is\n\r" +
                "limited to 4 pages.\n\nInstall Plus version for unlimited pages.\n\r\r\n" +
                "Delselect (ignore) pages for import that exceeds the limited number.\n\r\n\r" +
                "Number of pages that actually can be imported: " + Math.max(0, 4 - SetupDataManager.getInstance().getSetups().length),
                DisplayScaler.scaleValue(450), DisplayScaler.scaleValue(180),
                DisplayScaler.scaleValue(470), DisplayScaler.scaleValue(420)) {
            @Override
            public void fillContent(RelativeLayout dialogContent, Object model) {
                // The default message content is built first, so the button is laid out over it.
                super.fillContent(dialogContent, model);

                ShiftButton buyButton = new ShiftButton(dialogContent.getContext());
                buyButton.setShiftedText("buy IRControl Plus", 16);
                buyButton.setBackgroundResource(R.drawable.setupbutton);
                RelativeLayout.LayoutParams bparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(60));
                // Equal side margins of 110 center the full-width button; the top margin of 270
                // puts it below the longer text in the 420-high dialog.
                bparams.setMargins(DisplayScaler.scaleValue(110), DisplayScaler.scaleValue(270), DisplayScaler.scaleValue(110), 0);
                buyButton.setLayoutParams(bparams);
                dialogContent.addView(buyButton);
                buyButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=ch.cec.ircontrol.plus"));
                        // The intent is started from the application instance rather than an
                        // activity, and Android needs FLAG_ACTIVITY_NEW_TASK for that.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        IRControlApplication.getInstance().startActivity(intent);
                    }
                });
            }
        };
        dialog.showDialog();
        dialog.setTitle("Free Version Limitation");
    }

    public static void showFreeLimit() {
        Activity activity = IRControlApplication.getCurrentActivity();

        MessageDialog dialog = new MessageDialog(activity, "In free version of IRControl, amount of pages is\n\r" +
                "limited to 4 pages.\n\nInstall Plus version for unlimited pages.",
                DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(160),
                DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(320)) {
            @Override
            public void fillContent(RelativeLayout dialogContent, Object model) {
                super.fillContent(dialogContent, model);

                ShiftButton buyButton = new ShiftButton(dialogContent.getContext());
                buyButton.setShiftedText("buy IRControl Plus", 16);
                buyButton.setBackgroundResource(R.drawable.setupbutton);
                RelativeLayout.LayoutParams bparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(60));
                // A top margin of 160 fits the shorter text in this 320-high dialog.
                bparams.setMargins(DisplayScaler.scaleValue(110), DisplayScaler.scaleValue(160), DisplayScaler.scaleValue(110), 0);
                buyButton.setLayoutParams(bparams);
                dialogContent.addView(buyButton);
                buyButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=ch.cec.ircontrol.plus"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        IRControlApplication.getInstance().startActivity(intent);
                    }
                });
            }
        };
        dialog.showDialog();
        dialog.setTitle("Free Version Limitation");
    }
}
