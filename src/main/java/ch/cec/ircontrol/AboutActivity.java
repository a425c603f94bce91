package ch.cec.ircontrol;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SetupDrawer;
import ch.cec.ircontrol.setup.dialogs.PrivacyPolicyDialog;
import ch.cec.ircontrol.trial.TrialManager;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;
import ch.cec.ircontrol.widget.controls.ShiftImageButton;

/**
 * Has no fields: every view is a local in onCreate, and listeners reach the views they change
 * through final locals.
 */
public class AboutActivity extends AppCompatActivity {

    /**
     * Builds a new DialogView on each call; its four dimensions pass through DisplayScaler, so
     * they follow whatever scale onCreate left in place.
     */
    private void showCopyrights() {
        DialogView dialog = new DialogView(this, DisplayScaler.scaleValue(200),
                DisplayScaler.scaleValue(80),
                DisplayScaler.scaleValue(600),
                DisplayScaler.scaleValue(600)) {
            // Fills the dialog's main layout with a scroll view holding one long styled label; the
            // context argument is not used here.
            @Override
            public void fillContent(RelativeLayout mainLayout, Object context) {

                ScrollView scroll = new ScrollView(mainLayout.getContext());
                scroll.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Keeping the scrollbar from fading leaves it visible, so the user can see the
                // list goes on past the dialog's height.
                scroll.setScrollbarFadingEnabled(false);
                mainLayout.addView(scroll);

                TextView label = new TextView(mainLayout.getContext());
                label.setPadding(DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(10));

                // Only the first part uses setText; every later part uses append, which keeps the
                // spans of each appended SpannableString. Each component adds a bold heading, then
                // plain license text ending in a blank line.
                SpannableString message = new SpannableString("Copyright notes from embeded componentens:\n\n");
                label.setText(message);
                message = new SpannableString("MakeHex\n");
                // The bold span runs from 0 to the full length, including the trailing newline, so
                // only the heading line is bold and the license text after it stays plain.
                message.setSpan(new StyleSpan(Typeface.BOLD), 0, message.length(), 0);
                label.append(message);
                message = new SpannableString("Original Copyright by Alex Sample\nJava Translation by Alex Sample\n\n");
                label.append(message);

                message = new SpannableString("Oxygen Icons\n");
                message.setSpan(new StyleSpan(Typeface.BOLD), 0, message.length(), 0);
                label.append(message);
                message = new SpannableString("GNU LGPL\nhttps://icons.example/oxygen-icons-png\n\n");
                label.append(message);

                message = new SpannableString("Cast Companion Library\n");
                message.setSpan(new StyleSpan(Typeface.BOLD), 0, message.length(), 0);
                label.append(message);
                message = new SpannableString("Apache License 2.0\nhttp://www.apache.org/licenses/LICENSE-2.0\n\n");
                label.append(message);

                message = new SpannableString("jmDNS Library\n");
                message.setSpan(new StyleSpan(Typeface.BOLD), 0, message.length(), 0);
                label.append(message);
                message = new SpannableString("Apache License 2.0\nhttp://www.apache.org/licenses/LICENSE-2.0\n\n");
                label.append(message);

                message = new SpannableString("Protocol Buffers\n");
                message.setSpan(new StyleSpan(Typeface.BOLD), 0, message.length(), 0);
                label.append(message);
                message = new SpannableString("Copyright 2008 by Google Inc.\nApache License 2.0\nhttp://www.apache.org/licenses/LICENSE-2.0\n\n");
                label.append(message);

                message = new SpannableString("Jackson JSON Processor + DataMappper\n");
                message.setSpan(new StyleSpan(Typeface.BOLD), 0, message.length(), 0);
                label.append(message);
                message = new SpannableString("Apache License 2.0\nhttp://www.apache.org/licenses/LICENSE-2.0\n\n");
                label.append(message);

               message = new SpannableString("FTDI Driver\n");
                message.setSpan(new StyleSpan(Typeface.BOLD), 0, message.length(), 0);
                label.append(message);
                message = new SpannableString("Copyright 2011 @sampledev\nApache License 2.0\nhttp://www.apache.org/licenses/LICENSE-2.0\n\n");
                label.append(message);

                // Colour and size are set once after all parts are appended and apply to the whole
                // label. The size is given in raw pixels from DisplayScaler, so it follows the
                // display scale and not the system font-size setting.
                label.setTextColor(Color.BLACK);
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));

                // The 25 and 30 margins are scaled values like all others here, so the label's
                // offset inside the scroll view shrinks or grows with the display.
                RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rllp.setMargins(DisplayScaler.scaleValue(25), DisplayScaler.scaleValue(30), 0, 0);
                label.setLayoutParams(rllp);
                scroll.addView(label);
            }
        };

        // The title is set before showDialog so it is in place when the dialog is shown.
        dialog.setTitle("Copyrights / Licenses");
        dialog.showDialog();
    }

    /**
     * Steps run in a fixed order: measure the display, possibly rescale, then create views. Each
     * scaleValue call uses the scale current at that moment, so moving a scaling call changes the
     * size of every view created after it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Must run before any getScreenWidth, getScreenHeight or scaleValue call below, since they
        // rely on the measured display.
        DisplayScaler.measure(this);

        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.titlelayout);
        // gridlayout receives the scrolling content. titlelayout receives the header icon and
        // title, and also the right-aligned frog image, trouble-level button and flag.
        final RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.gridlayout);

        // A ScrollView holds a single child, so all content goes into the one RelativeLayout
        // contentArea, where views are placed by absolute top and left margins.
        ScrollView scroll = new ScrollView(this);
        scroll.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentLayout.addView(scroll);
        final RelativeLayout contentArea = new RelativeLayout(this);
        scroll.addView(contentArea);

        // Only for the executor variant on a display whose longer side is under 1024 pixels, e.g.
        // 800 by 600; other variants keep the measured scale here.
        if (Math.max(DisplayScaler.getScreenWidth(), DisplayScaler.getScreenHeight()) < 1024) {
            if (IRControlApplication.getVariant() == IRControlApplication.VARIANT_EXECUTOR) {
                DisplayScaler.updateScale();
            }
        }

        // On a display narrower than 900 pixels the scale is fitted to 90 percent of its width; an
        // 800 pixel wide screen gives setScaleForWidth(720). This runs after the executor check
        // above.
        if (DisplayScaler.getScreenWidth() < 900) {
            DisplayScaler.setScaleForWidth((int)(DisplayScaler.getScreenWidth() * 0.9));
        }

        // The icon is 53 by 53 scaled units at the left of the title row; the title text sits to
        // its right at a left margin of 100.
        ImageView help = new ImageView(this);
        help.setImageResource(R.drawable.systemhelp);
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(53), DisplayScaler.scaleValue(53));
        rllp.topMargin = DisplayScaler.scaleValue(10);
        rllp.leftMargin = DisplayScaler.scaleValue(35);
        help.setLayoutParams(rllp);
        titleLayout.addView(help);

        TextView titleLabel = new TextView(this);
        titleLabel.setText("About IRControl");
        titleLabel.setTextColor(Color.WHITE);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(30));
        rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rllp.topMargin = DisplayScaler.scaleValue(12);
        rllp.leftMargin = DisplayScaler.scaleValue(100);
        titleLabel.setLayoutParams(rllp);
        titleLayout.addView(titleLabel);

        //Platz für den Titel...
        rllp = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        // Pushes the content 70 scaled units down so it starts below the title row. The params
        // object is changed in place without a setLayoutParams call, which is enough here because
        // onCreate runs before the first layout pass.
        rllp.topMargin = DisplayScaler.scaleValue(70);

        // Any scale change made here applies only to views sized after this point; the icon, title
        // and content top margin above keep the values already computed.
        if (Math.max(DisplayScaler.getScreenWidth(), DisplayScaler.getScreenHeight()) < 700) {
            if (IRControlApplication.getVariant() == IRControlApplication.VARIANT_EXECUTOR) {
                DisplayScaler.updateScale();
            }
        }
        //Small screens are forced to landscape
        if (Math.min(DisplayScaler.getScreenWidth(), DisplayScaler.getScreenHeight()) < 600) {
            // Applies when the shorter side is under 600 pixels, e.g. 480 by 800. Sensor landscape
            // still lets the device turn between the two landscape directions.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        //Copyright für eigenen Text...

        TextView label = new TextView(this);
        // The content uses two columns set by left margins: roughly 25 to 35 for the left column
        // and 300 for the right one. Top margins alone set the vertical order.
        label.setText("Copyright 2016-2018 by");
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
        label.setTextColor(Color.BLACK);
        rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rllp.setMargins(DisplayScaler.scaleValue(30), DisplayScaler.scaleValue(40), 0, 0);
        label.setLayoutParams(rllp);
        contentArea.addView(label);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ceclogo);
        // The logo is 200 by 180 scaled units; it is also the drop target that unlocks the setup
        // further down.
        rllp = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(180));
        rllp.setMargins(DisplayScaler.scaleValue(35), DisplayScaler.scaleValue(50), 0, 0);
        logo.setLayoutParams(rllp);
        contentArea.addView(logo);

        label = new TextView(this);
        label.setText("Sample Vendor\nSoftware Ltd.");
        label.setTextColor(Color.BLACK);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
        label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rllp.setMargins(DisplayScaler.scaleValue(25), DisplayScaler.scaleValue(210), 0, 0);
        label.setLayoutParams(rllp);
        contentArea.addView(label);

        label = new TextView(this);
        label.setText("Example Street 1\nCH-0000 Sampletown\nSwitzerland");
        label.setTextColor(Color.BLACK);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
        rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rllp.setMargins(DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(75), 0, 0);
        label.setLayoutParams(rllp);
        contentArea.addView(label);

        //Version

        label = new TextView(this);
        // The executor variant is checked first, whatever the license state. Otherwise a licensed
        // install shows the Plus label and an unlicensed one the plain label, each followed by
        // getVersion.
        label.setText(
            IRControlApplication.getVariant() == IRControlApplication.VARIANT_EXECUTOR ?
                "IRControl Executor " + IRControlApplication.getVersion() :
                (IRControlApplication.isLicensed() ?
                "IRControl Plus Version " +IRControlApplication.getVersion() :
                "IRControl Version "  + IRControlApplication.getVersion()));

        label.setTextColor(Color.BLACK);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
        // A fixed width of 280 makes long version text wrap before it reaches the right column at
        // 300.
        rllp = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(280), ViewGroup.LayoutParams.WRAP_CONTENT);
        rllp.setMargins(DisplayScaler.scaleValue(30), DisplayScaler.scaleValue(300), 0, 0);
        label.setLayoutParams(rllp);
        contentArea.addView(label);

        //Internetverlinkung

        label = new TextView(this);
        SpannableString link = new SpannableString("http://www.vendor.example");
        // The blue and underline spans only make the text look like a link; a TextView does not
        // open it. Tapping is handled by the click listener set below.
        link.setSpan(new ForegroundColorSpan(Color.BLUE), 0, link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        link.setSpan(new UnderlineSpan(), 0, link.length(), 0);
        label.setText(link);
        label.setTextColor(Color.BLACK);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
        rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rllp.setMargins(DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(160), 0, 0);
        label.setLayoutParams(rllp);
        contentArea.addView(label);

        label.setClickable(true);
        label.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The address is written twice, once in the displayed span and once here, so both
                // strings must be changed together. The view intent goes to whatever app handles
                // this address.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
                startActivity(i);
           }
        });

        label = new TextView(this);
        label.setText("For the online documentation\nof IRControl visit:");
        label.setTextColor(Color.BLACK);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
        rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rllp.setMargins(DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(225), 0, 0);
        label.setLayoutParams(rllp);
        contentArea.addView(label);

        label = new TextView(this);
        link = new SpannableString("http://docs.vendor.example");
        link.setSpan(new ForegroundColorSpan(Color.BLUE), 0, link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        link.setSpan(new UnderlineSpan(), 0, link.length(), 0);
        label.setText(link);
        label.setTextColor(Color.BLACK);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
        rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rllp.setMargins(DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(280), 0, 0);
        label.setLayoutParams(rllp);
        contentArea.addView(label);
        label.setClickable(true);
        label.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Same pattern as the vendor address: displayed text and opened address are
                // separate literals that must match.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.vendor.example"));
                startActivity(i);
           }
        });

        label = new TextView(this);
        label.setText("If you have any questions, visit us\nin our support forum:");
        label.setTextColor(Color.BLACK);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
        rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rllp.setMargins(DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(330), 0, 0);
        label.setLayoutParams(rllp);
        contentArea.addView(label);

        label = new TextView(this);
        link = new SpannableString("http://forum.vendor.example");
        link.setSpan(new ForegroundColorSpan(Color.BLUE), 0, link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        link.setSpan(new UnderlineSpan(), 0, link.length(), 0);
        label.setText(link);
        label.setTextColor(Color.BLACK);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
        rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rllp.setMargins(DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(385), 0, 0);
        label.setLayoutParams(rllp);
        contentArea.addView(label);
        label.setClickable(true);
        label.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Same pattern again for the forum address.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.vendor.example"));
                startActivity(i);
           }
        });

        // The frog image is 60 by 60 scaled units, pinned to the right edge of the title layout,
        // 120 units down.
        final ImageView frogView = new ImageView(titleLayout.getContext());
        frogView.setImageResource(R.drawable.frosch);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(60),DisplayScaler.scaleValue(60));
        lp.setMargins(0,DisplayScaler.scaleValue(120),DisplayScaler.scaleValue(20),0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        frogView.setLayoutParams(lp);
        titleLayout.addView(frogView);

        // Once the setup is unlocked the frog is hidden and no drag handlers are installed, so it
        // cannot be dragged again.
        if (SetupDrawer.isUnlocked()) {

            frogView.setVisibility(View.INVISIBLE);

        } else {

            //The frog can be dragged around; dropping it on the logo unlocks the setup
            frogView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press starts a drag carrying empty plain-text clip data, with the
                    // frog as local state and a shadow drawn from the frog view. Returning true
                    // consumes the long press.
                    ClipData clipData = ClipData.newPlainText("", "");
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(frogView);
                    frogView.startDrag(clipData, shadowBuilder, frogView, 0);
                    return true;
                }
            });

            // Returning true for every event, including ACTION_DRAG_STARTED, makes contentArea
            // receive the rest of each drag, so a drop anywhere in the content moves the frog
            // there.
            contentArea.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View view, final DragEvent event) {
                    if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
                        // The original image is hidden while the shadow follows the finger, so
                        // only one frog is visible during the drag.
                        frogView.setVisibility(View.INVISIBLE);
                    }

                    if (event.getAction() == DragEvent.ACTION_DROP) {
                        // The move is posted to the frog's message queue instead of being done
                        // inside the drag callback; event is final so the posted code can read its
                        // drop position.
                        frogView.post(new Runnable() {
                            @Override
                            public void run() {
                                RelativeLayout.LayoutParams  lp = (RelativeLayout.LayoutParams) frogView.getLayoutParams();
                                // The frog is centred horizontally on the drop point, with its
                                // bottom edge at the drop point. A drop at (400, 300) with a 60 by
                                // 60 pixel frog gives leftMargin 370 and topMargin 240.
                                lp.leftMargin = (int) event.getX() - frogView.getMeasuredWidth()/2;
                                lp.topMargin = (int) event.getY() - frogView.getMeasuredHeight();
                                // Right alignment must be removed, or the frog would stay pinned
                                // to the right edge and leftMargin would have no effect.
                                lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                frogView.setVisibility(View.VISIBLE);
                                // Setting the edited params again triggers a new layout with the
                                // new margins.
                                frogView.setLayoutParams(lp);
                            }
                        });
                    }
                    return true;
                }
            });

            // The logo also accepts the drag on ACTION_DRAG_STARTED, so a drop over the logo goes
            // to this listener and not to contentArea. The frog is then not repositioned and stays
            // hidden.
            logo.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View view, DragEvent event) {
                    if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
                        frogView.setVisibility(View.INVISIBLE);
                        return true;
                    }

                    if (event.getAction() == DragEvent.ACTION_DROP) {
                        // Any drop that lands on the logo unlocks the setup drawer and enables
                        // frog mode; the dragged content is not checked.
                        SetupDrawer.unlock();
                        IRControlApplication.enableFrogMode();
                    }
                    return true;
                }
            });

        }

        // The trouble-level button exists only in the pre variant.
        if (IRControlApplication.getVariant() == IRControlApplication.VARIANT_PRE) {

            final ShiftButton troubleLevel = new ShiftButton(titleLayout.getContext());
            // The initial label comes from the application's current trouble level, with shifted
            // text size 16.
            troubleLevel.setShiftedText("Level " + IRControlApplication.getInstance().getTroubleLevel(), 16);
            troubleLevel.setBackgroundResource(R.drawable.setupbutton);
            // Clearing the transformation method drops the button's default all-caps display, so
            // the label shows as written.
            troubleLevel.setTransformationMethod(null);
            lp = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(80), DisplayScaler.scaleValue(80));
            lp.setMargins(0,DisplayScaler.scaleValue(200),DisplayScaler.scaleValue(20),0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            troubleLevel.setLayoutParams(lp);
            titleLayout.addView(troubleLevel);

            troubleLevel.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View view) {
                    // Cycles 0, 1, 2, 3, 4, then back to 0; only a level of exactly 4 wraps.
                    int level = IRControlApplication.getInstance().getTroubleLevel();
                    if (level == 4) {
                        level = 0;
                    } else {
                        level++;
                    }
                    // The new level is stored in the application before the label is updated, so
                    // the label shows the stored value.
                    IRControlApplication.getInstance().setTroubleLevel(level);
                    troubleLevel.setText("Level " + level);
                }
            });
        }

        // The flag belongs to the title layout, right-aligned 520 units down; its caption is in
        // contentArea, right-aligned at 550.
        ImageView flag = new ImageView(titleLayout.getContext());
        flag.setImageResource(R.drawable.swissflag);
        RelativeLayout.LayoutParams llpf = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(80), DisplayScaler.scaleValue(80));
        llpf.setMargins(0, DisplayScaler.scaleValue(520), DisplayScaler.scaleValue(70), 0);
        llpf.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        flag.setLayoutParams(llpf);
        titleLayout.addView(flag);

        label = new TextView(this);
        label.setText("Swiss Software");
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
        label.setTextColor(Color.BLACK);
        rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rllp.setMargins(DisplayScaler.scaleValue(0), DisplayScaler.scaleValue(550), DisplayScaler.scaleValue(40), 0);
        rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        label.setLayoutParams(rllp);
        contentArea.addView(label);

        // && binds tighter than ||: the license button appears for the executor variant, or for
        // the ircontrol variant when TrialManager.startTrialIfUsed returns true. Short-circuiting
        // means startTrialIfUsed is only called for the ircontrol variant.
        if (IRControlApplication.getVariant() == IRControlApplication.VARIANT_EXECUTOR || IRControlApplication.getVariant() == IRControlApplication.VARIANT_IRCONTROL && TrialManager.startTrialIfUsed()) {
            ShiftImageButton kword = new ShiftImageButton(AboutActivity.this);
            kword.setImageResource(R.drawable.kword);
            kword.setBackgroundResource(R.drawable.setupbutton);
            rllp = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(80), DisplayScaler.scaleValue(80));
            // Zero padding lets the image fill the 80 by 80 button.
            kword.setPadding(0,0,0,0);
            rllp.setMargins(DisplayScaler.scaleValue(35), DisplayScaler.scaleValue(400), 0, 0);
            kword.setLayoutParams(rllp);
            kword.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View view) {
                    // Starts PackageLicenseActivity with an empty extras bundle and request code
                    // 0.
                    Intent i = new Intent(AboutActivity.this, PackageLicenseActivity.class);
                    Bundle extras = new Bundle();
                    i.putExtras(extras);
                    startActivityForResult(i, 0);
                }
            });
            contentArea.addView(kword);

            label = new TextView(this);
            label.setText("ipac License");
            label.setTextColor(Color.BLACK);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
            rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rllp.setMargins(DisplayScaler.scaleValue(130), DisplayScaler.scaleValue(430), 0, 0);
            label.setLayoutParams(rllp);
            contentArea.addView(label);
        }

        // Unlike the license button, the privacy policy button is always shown, 500 units down in
        // the left column.
        ShiftImageButton dlock = new ShiftImageButton(AboutActivity.this);
        dlock.setImageResource(R.drawable.datalock);
        dlock.setBackgroundResource(R.drawable.setupbutton);
        rllp = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(80), DisplayScaler.scaleValue(80));
        dlock.setPadding(DisplayScaler.scaleValue(5),DisplayScaler.scaleValue(5),DisplayScaler.scaleValue(5),DisplayScaler.scaleValue(5));
        rllp.setMargins(DisplayScaler.scaleValue(35), DisplayScaler.scaleValue(500), 0, 0);
        dlock.setLayoutParams(rllp);

        dlock.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View view) {
                // A new dialog is created on each tap.
                PrivacyPolicyDialog privacyDialog = new PrivacyPolicyDialog(false);
                privacyDialog.show();
            }
        });
        contentArea.addView(dlock);

        label = new TextView(this);
        label.setText("Privacy Policy");
        label.setTextColor(Color.BLACK);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
        rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rllp.setMargins(DisplayScaler.scaleValue(130), DisplayScaler.scaleValue(530), 0, 0);
        label.setLayoutParams(rllp);
        contentArea.addView(label);

        ShiftImageButton copyright = new ShiftImageButton(AboutActivity.this);
        copyright.setImageResource(R.drawable.copyright);
        copyright.setBackgroundResource(R.drawable.setupbutton);
        rllp = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(80), DisplayScaler.scaleValue(80));
        copyright.setPadding(DisplayScaler.scaleValue(10),DisplayScaler.scaleValue(10),DisplayScaler.scaleValue(5),DisplayScaler.scaleValue(5));
        rllp.setMargins(DisplayScaler.scaleValue(35), DisplayScaler.scaleValue(600), 0, 0);
        copyright.setLayoutParams(rllp);

        copyright.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View view) {
                showCopyrights();
            }
        });
        contentArea.addView(copyright);

        label = new TextView(this);
        SpannableString message = new SpannableString("Copyrights of\nembeded components");
        label.setText(message);
        label.setTextColor(Color.BLACK);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
        rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A top margin of 614 places the two-line caption beside the 80-unit-high button that
        // starts at 600.
        rllp.setMargins(DisplayScaler.scaleValue(130), DisplayScaler.scaleValue(614), 0, 0);
        label.setLayoutParams(rllp);
        contentArea.addView(label);

        // Set only after every view is sized, so nothing on this screen uses the large scale;
        // DisplayScaler stays in that mode after onCreate returns.
        DisplayScaler.setLargeScale(true);
    }

    @Override
    public void onPause() {
        // The animation override follows super.onPause so it applies to the transition away from
        // this screen.
        super.onPause();
        //we don't want an animation on this kind of activities
        overridePendingTransition(0, 0);
    }
}
