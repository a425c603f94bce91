/*
 * Shows a red "please wait ..." label in the title bar of the setup or data-transfer screen. A
 * single static field holds the label and is shared by all callers. show() creates the label
 * hidden, and setVisible() creates it on demand and toggles its visibility. A detach listener
 * clears the field once the label leaves its window, so the next setVisible(true) builds a fresh
 * label on whatever screen is current.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.data.DataTransferActivity;
import ch.cec.ircontrol.widget.DisplayScaler;

public class WaitIndicator
{
    private static TextView label;

    public WaitIndicator()
    {
    }

    public static void show()
    {
        Activity activity   = IRControlApplication.getCurrentActivity();
        // If the current screen is neither a setup nor a data-transfer screen, an open
        // SetupActivity is used instead.
        if(!(activity instanceof SetupActivity) && !(activity instanceof DataTransferActivity)) {
            activity = DialogActivity.findActivity(SetupActivity.class);
        }
        // When no suitable activity is found, nothing is created and the label field keeps its
        // previous value.
        if (activity!=null) {
            RelativeLayout relativelayout = (RelativeLayout)activity.findViewById(R.id.titlelayout);

            label = new TextView(activity);
            label.setText("please wait ...");
            android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(-2, -2);
            // Screens 800 px wide or narrower pin the label to the parent's right edge (rule 11 is
            // ALIGN_PARENT_RIGHT) with an unscaled 100 px right margin. Wider screens place it at
            // a scaled left offset of 630.
            if(DisplayScaler.getScreenWidth() <= 800)
            {
                layoutparams.setMargins(0, DisplayScaler.scaleValue(16), 100, 0);
                layoutparams.addRule(11);
            } else
            {
                layoutparams.setMargins(DisplayScaler.scaleValue(630), DisplayScaler.scaleValue(16), 0, 0);
            }
            label.setTextSize(0, DisplayScaler.toScaledFloat(26));
            label.setLayoutParams(layoutparams);
            label.setTextColor(Color.parseColor("#FF5050"));
            // The label starts hidden and becomes visible only through setVisible(true).
            label.setVisibility(View.INVISIBLE);
            relativelayout.addView(label);
            label.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {
                public void onViewAttachedToWindow(View view)
                {
                }

                public void onViewDetachedFromWindow(View view)
                {
                    // The null check makes the cleanup run once, even if the callback fires again.
                    if(label != null)
                    {
                        label.removeOnAttachStateChangeListener(this);
                        label = null;
                    }
                }
            });
        }
    }

    public static void setVisible(boolean flag)
    {
        if(label == null)
        {
            // There is nothing to hide when no label exists, so a hide request never creates one.
            if(!flag)
                return;
            show();
            // show() may find no activity and leave the label null, so the request is dropped.
            if(label == null)
                return;
        }
        if(!flag)
        {
            label.setVisibility(View.INVISIBLE);
            return;
        } else
        {
            label.setVisibility(View.VISIBLE);
            return;
        }
    }
}
