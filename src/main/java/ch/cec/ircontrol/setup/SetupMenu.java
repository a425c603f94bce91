/*
 * Opens the setup screens and confirmation dialogs for a caller's activity. Three methods start an
 * activity for result with request code 0, and the About screen also gets an empty extras bundle.
 * Two methods build anonymous YesNoDialog subclasses that share a centred black prompt layout but
 * act differently on confirmation. The storage dialog asks ContentStore's trigger to update
 * internal storage. The reset dialog clears the store, stops the application's services, finishes
 * every activity and then relaunches MainActivity.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.data.ContentStore;
import ch.cec.ircontrol.widget.DisplayScaler;

public class SetupMenu
{
    private int flag;

    public SetupMenu()
    {
        flag = 0;
    }

    public void showSystemInfo(Activity activity)
    {
        Intent intent = new Intent(activity.getApplicationContext(), ch.cec.ircontrol.SystemInfoActivity.class);
        // 65536 is Intent.FLAG_ACTIVITY_NO_ANIMATION, so the screen appears without a transition.
        intent.addFlags(65536);
        // All three launchers use request code 0, so a result handler cannot tell them apart by
        // request code.
        activity.startActivityForResult(intent, 0);
    }

    public void showNetworkInfo(Activity activity)
    {
        Intent intent = new Intent(activity.getApplicationContext(), ch.cec.ircontrol.net.NetworkInfoActivity.class);
        intent.addFlags(65536);
        activity.startActivityForResult(intent, 0);
    }

    public void showAbout(Activity activity)
    {
        Intent intent = new Intent(activity.getApplicationContext(), ch.cec.ircontrol.AboutActivity.class);
        // The bundle is empty, so the About screen receives no extra values.
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        intent.addFlags(65536);
        activity.startActivityForResult(intent, 0);
    }


    public void showStorageDialog(final Activity activity)
    {
        // Each of the four geometry arguments is passed through DisplayScaler.scaleValue, so the
        // dialog keeps its proportions on any display.
        YesNoDialog yesnodialog = new YesNoDialog(activity, DisplayScaler.scaleValue(600), DisplayScaler.scaleValue(145), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(265))  {

            @Override
            public void fillContent(RelativeLayout relativelayout, Object obj)
            {
                // The base content is built first, and the prompt is then added to the same
                // layout.
                super.fillContent(relativelayout, obj);
                TextView textview = new TextView(relativelayout.getContext());
                textview.setText("Update Application Internal Storage?");
                // -16777216 is 0xFF000000, which is opaque black.
                textview.setTextColor(-16777216);
                // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the size already scaled by
                // DisplayScaler is used as raw pixels.
                textview.setTextSize(0, DisplayScaler.toScaledFloat(20));
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the prompt spans the dialog
                // width and takes only the height it needs.
                android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(-1, -2);
                layoutparams.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(26), DisplayScaler.scaleValue(13), 0);
                textview.setLayoutParams(layoutparams);
                // 4 is View.TEXT_ALIGNMENT_CENTER, which centres the prompt within its full-width
                // box.
                textview.setTextAlignment(4);
                relativelayout.addView(textview);
            }

            public void onYes()
            {
                // The storage update runs before the base yes handling.
                ContentStore.getTrigger().updateInternalStorage();
                super.onYes();
            }
        };
        yesnodialog.showDialog();
        yesnodialog.setTitle("Application Internal Storage");
    }

    public void showResetDialog(final Activity activity)
    {
        YesNoDialog yesnodialog = new YesNoDialog(activity, DisplayScaler.scaleValue(600), DisplayScaler.scaleValue(145), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(265)) {
            public void fillContent(RelativeLayout relativelayout, Object obj)
            {
                super.fillContent(relativelayout, obj);
                TextView textview = new TextView(relativelayout.getContext());
                textview.setText("Delete all your IRControl data ?");
                textview.setTextColor(-16777216);
                textview.setTextSize(0, DisplayScaler.toScaledFloat(20));
                android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(-1, -2);
                layoutparams.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(26), DisplayScaler.scaleValue(13), 0);
                textview.setLayoutParams(layoutparams);
                textview.setTextAlignment(4);
                relativelayout.addView(textview);
            }

            public void onYes()
            {
                // The teardown runs in order. The stored data is cleared first, then services and
                // all activities are stopped, and only then is the main screen restarted.
                ContentStore.getTrigger().clearStore();
                IRControlApplication.getInstance().shutdownServices();
                IRControlApplication.finishActivities();
                activity.finish();
                Intent intent = new Intent(activity, ch.cec.ircontrol.MainActivity.class);
                // 0x4000000 is Intent.FLAG_ACTIVITY_CLEAR_TOP, so an existing MainActivity
                // instance is brought to the top and the activities above it are removed.
                intent.addFlags(0x4000000);
                activity.startActivity(intent);
                super.onYes();
            }
        };
        yesnodialog.showDialog();
        yesnodialog.setTitle("Process Factory Reset");
    }



}
