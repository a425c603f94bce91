/*
 * Shows the ipac licence state and, unless a licence is held, a button to buy one. onCreate builds
 * the title, the state label and the button by hand inside the about layout, sized through
 * DisplayScaler after measure has run. getStateText chooses one of three texts from TrialManager.
 * A tap on the button runs purchase, which either stores the licence time and closes the screen
 * with RESULT_OK, or keeps the screen open and adds a failure note to the state label.
 */
package ch.cec.ircontrol;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.trial.TrialManager;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;

import java.util.Date;

/**
 * The ipac licence screen: shows the trial and licence state kept by TrialManager and offers the
 * licence for purchase. A paid purchase stores the licence in the "ipacSettings" preferences.
 */
public class PackageLicenseActivity extends AppCompatActivity {
    /**
     * Kept so purchase can rewrite the state text after a failed purchase; it is set in onCreate
     * before the button exists, so it is never null when purchase runs.
     */
    private TextView stateLabel;

    /**
     * Stand-in for the store's billing service, which can't be had here: every purchase answers
     * unpaid. Nothing in the app sets it paid; only a test's own call to setPaid does.
     */
    public static class Billing {
        private static boolean paid = false;

        /**
         * Answers with the flag as it stands, with no dialog or network call, so purchase returns
         * at once.
         */
        public static boolean purchase() {
            return paid;
        }

        public static void setPaid(boolean isPaid) {
            paid = isPaid;
        }
    }

    /**
     * The licence is checked before the trial, so a licensed user whose trial is still running
     * sees the licensed text. Example: not licensed, trial with 3 days left gives "ipac trial: 3
     * days left."
     */
    private String getStateText() {
        if (TrialManager.isLicensed()) {
            return "ipac is licensed.";
        }
        if (TrialManager.isTrialActive()) {
            return "ipac trial: " + TrialManager.getRemainingTrialDays() + " days left.";
        }
        return "The ipac trial has ended. A license is needed to use ipac pages.";
    }

    private void purchase() {
        if (Billing.purchase()) {
            // Mode 0 is MODE_PRIVATE; the licence is stored as the current time in milliseconds
            // under "license".
            SharedPreferences settings = getSharedPreferences("ipacSettings", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("license", new Date().getTime());
            // commit writes at once, before the result is set and the screen finishes.
            editor.commit();
            Log.logInfo("ipac license purchased", LogCategory.APPLICATION);
            setResult(RESULT_OK);
            finish();
        } else {
            Log.logInfo("ipac license purchase not completed", LogCategory.APPLICATION);
            // The state text is rebuilt each time, so a second failure replaces the note rather
            // than adding another.
            stateLabel.setText(getStateText() + "\nThe purchase could not be completed.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The about layout is reused; only its titlelayout and gridlayout containers are filled
        // here.
        setContentView(R.layout.activity_about);
        DisplayScaler.measure(this);

        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.titlelayout);
        RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.gridlayout);

        TextView titleLabel = new TextView(this);
        titleLabel.setText("ipac License");
        titleLabel.setTextColor(Color.WHITE);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(30));
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rllp.topMargin = DisplayScaler.scaleValue(12);
        rllp.leftMargin = DisplayScaler.scaleValue(35);
        titleLabel.setLayoutParams(rllp);
        titleLayout.addView(titleLabel);

        // Edits the content container's existing params in place; only its top margin changes, to
        // clear the title.
        rllp = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        rllp.topMargin = DisplayScaler.scaleValue(70);

        stateLabel = new TextView(this);
        stateLabel.setText(getStateText());
        stateLabel.setTextColor(Color.BLACK);
        stateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
        rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rllp.setMargins(DisplayScaler.scaleValue(35), DisplayScaler.scaleValue(40), 0, 0);
        stateLabel.setLayoutParams(rllp);
        contentLayout.addView(stateLabel);

        // Nothing to buy once licensed.
        if (!TrialManager.isLicensed()) {
            ShiftButton buyButton = new ShiftButton(this);
            buyButton.setShiftedText("Buy License", 20);
            buyButton.setBackgroundResource(R.drawable.setupbutton);
            // A null transformation method shows "Buy License" as written, not turned into
            // capitals by the button's default.
            buyButton.setTransformationMethod(null);
            rllp = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(80));
            rllp.setMargins(DisplayScaler.scaleValue(35), DisplayScaler.scaleValue(150), 0, 0);
            buyButton.setLayoutParams(rllp);
            buyButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View view) {
                    purchase();
                }
            });
            contentLayout.addView(buyButton);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //we don't want an animation on this kind of activities
        overridePendingTransition(0, 0);
    }
}
