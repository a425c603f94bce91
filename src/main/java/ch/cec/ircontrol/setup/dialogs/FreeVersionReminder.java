/*
 * Decides when to show a reminder to get the paid edition, and shows it. State is static and
 * shared by every call in the process. Nothing happens while the application's trouble level is 0.
 * Otherwise calls are counted from the first one, and the reminder appears on a call made after
 * more than 10 counted calls and more than 10 minutes since that first call; the count and time
 * then reset. The dialog holds a button that opens a store page, plus a progress bar that a
 * background task fills over about five seconds; cancel and close are blocked until it finishes
 * and a thank-you text appears.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.util.CancellableTask;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;

import java.util.Date;

public class FreeVersionReminder
{
    /**
     * -1 means no counting window has started; the next counted call records the time and begins
     * one.
     */
    private static long firstCheckTime = -1;
    /**
     * Counts calls in the current window, including the call that started it.
     */
    private static int launchCount = 0;
    // for security to not mess up with the result window
    // disables outclick until the thank you was shown after 5 seconds.
    private static boolean progressDone = false;
    private static boolean reminderShown = false;

    /**
     * All behavior is static; instances carry no state.
     */
    public FreeVersionReminder()
    {
       }

    /**
     * Pops up a window to remind the user to buy the plus version
     * if he still works with the free version.
     *
     * @return true if reminder was shown
     */
    public static boolean checkAndShowReminder()
    {
        Activity currentactivity = IRControlApplication.getCurrentActivity();
        int trouble = IRControlApplication.getInstance().getTroubleLevel();
        // With trouble level 0, the call returns at once and the counters stay untouched.
        if (trouble == 0) return false;
        // The count rises before the first-time check, so the call that starts the window counts
        // as 1.
        launchCount++;
        if (firstCheckTime == -1) {
            firstCheckTime = new Date().getTime();
            return false;
        }
        // Example: the 11th call is the first to pass this test; if it comes 6 minutes after the
        // first, nothing shows, and a 12th call 11 minutes after the first shows the reminder.
        if (launchCount > 10) {
            long currentTime = new Date().getTime();
            long timeSpan = currentTime - firstCheckTime;
            long timePeriod = 10*60*1000; // set to 10 minutes
            if (timeSpan > timePeriod) {
                // Reset before showing, so the next counted call starts a fresh window.
                launchCount = 0;
                firstCheckTime = -1;
                showReminder(currentactivity);
                return true;
            }
        }
        return false;
    }

    /**
     * Show the reminder window.
     */
    private static void showReminder(Activity currentactivity) {
        DialogView dialog = new DialogView(currentactivity,
                DisplayScaler.scaleValue(500), DisplayScaler.scaleValue(200),
                DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(320))
        {
            @Override
            public void fillContent(RelativeLayout layout, Object parent)
            {
                RelativeLayout.LayoutParams lparam;
                TextView questionLabel = new TextView(layout.getContext());
                questionLabel.setText("Do you still use IRControl free version?");
                questionLabel.setTextColor(Color.BLACK);
                questionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
                lparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lparam.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(36), DisplayScaler.scaleValue(13), 0);
                questionLabel.setLayoutParams(lparam);
                questionLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                layout.addView(questionLabel);

                TextView adviseLabel = new TextView(layout.getContext());
                adviseLabel.setText("You should think about getting the Plus version!");
                adviseLabel.setTextColor(Color.BLACK);
                adviseLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
                lparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lparam.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(76), DisplayScaler.scaleValue(13), 0);
                adviseLabel.setLayoutParams(lparam);
                adviseLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                layout.addView(adviseLabel);

                final ShiftButton btnbuy = new ShiftButton(layout.getContext());
                btnbuy.setShiftedText("buy IRControl Plus", Gravity.CENTER_VERTICAL);
                btnbuy.setBackgroundResource(R.drawable.setupbutton);
                lparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(60));
                lparam.setMargins(DisplayScaler.scaleValue(90), DisplayScaler.scaleValue(140), DisplayScaler.scaleValue(90), 0);
                btnbuy.setLayoutParams(lparam);
                layout.addView(btnbuy);
                btnbuy.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSingleClick(View paramAnonymousView) {
                        Intent goMarket = new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=ch.cec.ircontrol.plus"));
                        // The activity is started from the application context rather than an
                        // activity, which requires the new-task flag.
                        goMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        IRControlApplication.getInstance().startActivity(goMarket);
                    }
                });
                final ProgressBar progressBar = new ProgressBar(layout.getContext(), null, android.R.attr.progressBarStyleHorizontal);
                lparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(10));
                lparam.setMargins(DisplayScaler.scaleValue(20), DisplayScaler.scaleValue(220), DisplayScaler.scaleValue(20), 0);
                progressBar.setLayoutParams(lparam);
                layout.addView(progressBar);
                // Determinate bar with max 50, one step per 100 ms tick of the task below.
                progressBar.setIndeterminate(false);
                // wait 5 seconds.
                progressBar.setMax(50);

                final TextView thankYouLabel = new TextView(layout.getContext());
                thankYouLabel.setText("Thank you!");
                thankYouLabel.setTextColor(Color.BLACK);
                thankYouLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
                thankYouLabel.setVisibility(View.INVISIBLE);
                lparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lparam.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(210), DisplayScaler.scaleValue(13), 0);
                thankYouLabel.setLayoutParams(lparam);
                thankYouLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                layout.addView(thankYouLabel);
                // Cancel stays disabled until the progress run ends.
                getCancelButton().setEnabled(false);
                // Cleared here because the flag is static and may still be true from an earlier
                // reminder.
                progressDone = false;
                ThreadPool.execute(new TaskBase() {
                    @Override
                    public void execute() {
                        // 51 ticks of 100 ms set progress 0 to 50, about 5.1 seconds in all; UI
                        // updates are posted to the UI thread.
                        for (int i = 0; i < 51; i++) {
                            ThreadPool.sleepMillis(100);
                            // The loop index travels as the task's value, because the changing i
                            // cannot be captured by the inner class.
                            ThreadPool.executeOnUiThread(new CancellableTask(i) {
                                @Override
                                public void execute() {
                                    progressBar.setProgress((Integer) getValue());
                                }
                            });
                        }   // for
                        // Runs after the last progress tick: enables cancel, swaps the bar for the
                        // thank-you text and allows closing.
                        ThreadPool.executeOnUiThread(new TaskBase() {
                            @Override
                            public void execute() {
                                getCancelButton().setEnabled(true);
                                progressBar.setVisibility(View.INVISIBLE);
                                thankYouLabel.setVisibility(View.VISIBLE);
                                progressDone = true;
                            }
                        });
                    }
                }, "TroubleDialog Break");
            }

            @Override
            public void close()
            {
                // Close requests made before progressDone is set are dropped, not postponed.
                if (progressDone) super.close();
            }
        }; // dialog
        dialog.setTitle("Reminder");
        dialog.showDialog();
    }

}
