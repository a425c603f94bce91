/*
 * Builds the contents of a side drawer into a given RelativeLayout: a tools icon, a "Setup" title,
 * a white divider line and a column of five main buttons. Each button closes the drawer at
 * Gravity.END and then starts an activity, opens a dialog from the SetupMenu base or shuts the app
 * down. Once the static unlocked flag has been set through unlock(), tapping the icon swaps the
 * five main buttons for four submenu buttons and back, with submenuOpen recording which set is
 * shown. The swap removes buttons through their fields and creates new button views each time, so
 * the fields must always point at the views currently in the layout.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.setup.controls.FileBrowser;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;

/**
 * The Setup Drawer Menu
 */
public class SetupDrawer extends SetupMenu{

    /**
     * Serves as the context for the main buttons and their drawables, and as the host that the
     * button handlers use to start activities and open dialogs.
     */
    private Activity activity;
    private DrawerLayout drawer;
    /**
     * True while the four submenu buttons replace the five main ones. Only the icon's touch
     * handler reads it to decide which way to toggle.
     */
    private boolean submenuOpen = false;
    /**
     * Static, so one value is shared by every SetupDrawer in the process. This class only ever
     * sets it to true, through unlock().
     */
    private static boolean unlocked = false;
    /**
     * Hold the button views now in the layout so that the toggle methods can remove them again.
     * Each field is overwritten with a new view whenever its menu set is rebuilt.
     */
    private ShiftButton setupButton, filebrowserButton, networkInfoButton, updateStorageButton, factoryResetButton, systemInfoButton, dataTransferButton, aboutButton, exitButton;

    /**
     * Constructor for SetupDrawer
     *
     * @param activity       the activity hosting the drawer
     * @param drawerLayout   the drawer that is closed when a menu entry is chosen
     * @param layout         the layout the menu is added to
     */
    public SetupDrawer(final Activity activity, final DrawerLayout drawerLayout, final RelativeLayout layout) {
        super();
        this.activity = activity;
        drawer = drawerLayout;

        // Returning true consumes every touch that reaches the drawer layout itself, so touches on
        // its empty areas are not passed on.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        ImageView image = new ImageView(this.activity);
        image.setImageResource(R.drawable.tools);
        // Sizes and margins go through DisplayScaler so that they follow the display: here a 65 by
        // 65 icon at top 13 and left 20. The same scaling applies to the text sizes, margins and
        // heights below.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(65), DisplayScaler.scaleValue(65));
        param.topMargin = DisplayScaler.scaleValue(13);
        param.leftMargin = DisplayScaler.scaleValue(20);
        image.setLayoutParams(param);
        layout.addView(image);

        image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on the release of a touch. While the menu is locked nothing happens,
                // but the gesture is still consumed because the handler returns true in every
                // case.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    if (unlocked) { // If the settings are unlocked, the toolsImage is redirecting  to the submenu-buttons (filebrowser, networkinfo,updatestorage,factoryreset)
                        // else it is doing nothing
                        layout.playSoundEffect(SoundEffectConstants.CLICK);
                        // Toggles the menu set: it plays a click sound, then either restores the
                        // main buttons or replaces them with the submenu.
                        if (submenuOpen)
                            hideSubmenuButtons(layout);
                        else
                            showSubmenuButtons(layout);
                    }
                return true;
            }
        });

        TextView view = new TextView(this.activity);
        view.setText("Setup");
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(32));
        view.setTextColor(Color.BLACK);
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, used here for both width and height.
        RelativeLayout.LayoutParams params = (new RelativeLayout.LayoutParams(-2, -2));
        params.topMargin = DisplayScaler.scaleValue(20);
        params.leftMargin = DisplayScaler.scaleValue(110);
        view.setLayoutParams(params);
        layout.addView(view);

        // An empty white RelativeLayout, 3 scaled units high and inset 13 on each side, serves as
        // a divider line. Its top of 95 lies below the icon's bottom edge at 13 + 65 = 78.
        RelativeLayout l = new RelativeLayout(activity);
        l.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams lineParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(3));
        lineParam.topMargin = DisplayScaler.scaleValue(95);
        lineParam.leftMargin = DisplayScaler.scaleValue(13);
        lineParam.rightMargin = DisplayScaler.scaleValue(13);
        l.setLayoutParams(lineParam);
        layout.addView(l);

        // The main buttons start at top margin 110, just under the divider that ends at 95 + 3 =
        // 98.
        showMainButtons(layout);
    }

    /**
     * Unlocks the setup drawer menu
     *
     */
    public static void unlock() {
        unlocked = true;
    }

    /**
     * Returns if the setup menu is unlocked
     *
     * @return a flag, if the setup menu is unlocked
     */
    public static boolean isUnlocked() {
        return unlocked;
    }

    /**
     * Creates five new buttons and adds them to mainLayout, each 75 high and stacked 80 apart at
     * top margins 110, 190, 270, 350 and 430, which leaves a gap of 5 between neighbours. The
     * fields are simply overwritten, so any earlier set must be removed first, as
     * hideSubmenuButtons does before it calls this method.
     */
    private void showMainButtons(final RelativeLayout mainLayout) {
        setupButton = new ShiftButton(activity);
        setupButton.setShifted(true);
        setupButton.setText("Setup your IRControl");
        setupButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(17));
        // Clearing the transformation method shows the label exactly as written, instead of the
        // all-caps form that buttons can apply.
        setupButton.setTransformationMethod(null);
        // The icon drawables for the main buttons are loaded through the application context.
        Drawable d1 = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.setup2);
        // The icon occupies the box x 15..70, y 5..60. The top value 5 is passed unscaled, while
        // the other three bounds are scaled. setCompoundDrawables uses these bounds as given,
        // rather than the drawable's intrinsic size.
        d1.setBounds(DisplayScaler.scaleValue(15), 5, DisplayScaler.scaleValue(70), DisplayScaler.scaleValue(60));
        setupButton.setCompoundDrawablePadding(DisplayScaler.scaleValue(25));
        setupButton.setCompoundDrawables(d1, null, null, null);
        setupButton.setBackgroundResource(R.drawable.setupbutton);
        setupButton.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
        // The width is MATCH_PARENT, reduced by the left and right margins of 20 that are set
        // below.
        RelativeLayout.LayoutParams setupButton_Layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(75));
        setupButton_Layout.topMargin = DisplayScaler.scaleValue(110);
        setupButton_Layout.leftMargin = DisplayScaler.scaleValue(20);
        setupButton_Layout.rightMargin = DisplayScaler.scaleValue(20);
        setupButton.setLayoutParams(setupButton_Layout);
        mainLayout.addView(setupButton);

        // Unlike the other buttons, this one uses a plain OnClickListener; the others use
        // DebouncedClickListener and override onSingleClick. The drawer is closed first, and then
        // SetupActivity is started with request code 0 and no transition animation.
        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.END);
                Intent setupIntent = new Intent(activity.getApplicationContext(), ch.cec.ircontrol.setup.SetupActivity.class);
                setupIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivityForResult(setupIntent, 0);
            }
        });

        // Second slot: top margin 190 = 110 + 80.
        systemInfoButton = new ShiftButton(activity);
        systemInfoButton.setShifted(true);
        systemInfoButton.setText("System Info");
        systemInfoButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(17));
        Drawable d2 = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.dialoginformation);
        d2.setBounds(DisplayScaler.scaleValue(15), 5, DisplayScaler.scaleValue(70), DisplayScaler.scaleValue(60));
        systemInfoButton.setCompoundDrawablePadding(DisplayScaler.scaleValue(25));
        systemInfoButton.setCompoundDrawables(d2, null, null, null);
        systemInfoButton.setTransformationMethod(null);
        systemInfoButton.setBackgroundResource(R.drawable.setupbutton);
        systemInfoButton.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
        RelativeLayout.LayoutParams systemInfoButton_Layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(75));
        systemInfoButton_Layout.topMargin = DisplayScaler.scaleValue(190);
        systemInfoButton_Layout.leftMargin = DisplayScaler.scaleValue(20);
        systemInfoButton_Layout.rightMargin = DisplayScaler.scaleValue(20);
        systemInfoButton.setLayoutParams(systemInfoButton_Layout);
        mainLayout.addView(systemInfoButton);

        systemInfoButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                drawer.closeDrawer(Gravity.END);
                // showSystemInfo is inherited from SetupMenu, as are the other dialog helpers
                // called below.
                showSystemInfo(activity);
            }
        });

        // Third slot, at top margin 270.
        dataTransferButton = new ShiftButton(activity);
        dataTransferButton.setShifted(true);
        dataTransferButton.setText("Datatransfer");
        dataTransferButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(17));
        Drawable d3 = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.datatransfer);
        d3.setBounds(DisplayScaler.scaleValue(15), 5, DisplayScaler.scaleValue(70), DisplayScaler.scaleValue(60));
        dataTransferButton.setCompoundDrawablePadding(DisplayScaler.scaleValue(25));
        dataTransferButton.setCompoundDrawables(d3, null, null, null);
        dataTransferButton.setTransformationMethod(null);
        dataTransferButton.setBackgroundResource(R.drawable.setupbutton);
        dataTransferButton.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
        RelativeLayout.LayoutParams dataTransferButton_Layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(75));
        dataTransferButton_Layout.topMargin = DisplayScaler.scaleValue(270);
        dataTransferButton_Layout.leftMargin = DisplayScaler.scaleValue(20);
        dataTransferButton_Layout.rightMargin = DisplayScaler.scaleValue(20);
        dataTransferButton.setLayoutParams(dataTransferButton_Layout);
        mainLayout.addView(dataTransferButton);

        dataTransferButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                drawer.closeDrawer(Gravity.END);
                Intent setupIntent = new Intent(activity.getApplicationContext(), ch.cec.ircontrol.data.DataTransferActivity.class);
                // Attaches an empty Bundle as the extras of the intent that starts
                // DataTransferActivity, again with request code 0.
                Bundle b = new Bundle();
                setupIntent.putExtras(b);
                setupIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivityForResult(setupIntent, 0);
            }
        });

        // Fourth slot, at top margin 350.
        aboutButton = new ShiftButton(activity);
        aboutButton.setShifted(true);
        aboutButton.setText("About IRControl");
        aboutButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(17));
        Drawable d4 = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.systemhelp);
        d4.setBounds(DisplayScaler.scaleValue(15), 5, DisplayScaler.scaleValue(70), DisplayScaler.scaleValue(60));
        aboutButton.setCompoundDrawablePadding(DisplayScaler.scaleValue(25));
        aboutButton.setCompoundDrawables(d4, null, null, null);
        aboutButton.setTransformationMethod(null);
        aboutButton.setBackgroundResource(R.drawable.setupbutton);
        aboutButton.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
        RelativeLayout.LayoutParams aboutButton_Layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(75));
        aboutButton_Layout.topMargin = DisplayScaler.scaleValue(350);
        aboutButton_Layout.leftMargin = DisplayScaler.scaleValue(20);
        aboutButton_Layout.rightMargin = DisplayScaler.scaleValue(20);
        aboutButton.setLayoutParams(aboutButton_Layout);
        mainLayout.addView(aboutButton);

        aboutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                drawer.closeDrawer(Gravity.END);
                showAbout(activity);
            }
        });

        // Fifth and last slot, at top margin 430, so the column reaches 430 + 75 = 505 scaled
        // units.
        exitButton = new ShiftButton(activity);
        exitButton.setShifted(true);
        exitButton.setText("Exit IRControl");
        exitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(17));
        Drawable d5 = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.systemshutdown);
        d5.setBounds(DisplayScaler.scaleValue(15), 5, DisplayScaler.scaleValue(70), DisplayScaler.scaleValue(60));
        exitButton.setCompoundDrawablePadding(DisplayScaler.scaleValue(25));
        exitButton.setCompoundDrawables(d5, null, null, null);
        exitButton.setTransformationMethod(null);
        exitButton.setBackgroundResource(R.drawable.setupbutton);
        exitButton.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
        RelativeLayout.LayoutParams exitButton_Layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(75));
        exitButton_Layout.topMargin = DisplayScaler.scaleValue(430);
        exitButton_Layout.leftMargin = DisplayScaler.scaleValue(20);
        exitButton_Layout.rightMargin = DisplayScaler.scaleValue(20);
        exitButton.setLayoutParams(exitButton_Layout);
        mainLayout.addView(exitButton);

        exitButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                drawer.closeDrawer(Gravity.END);
                // The drawer is closed before the app-wide shutDown runs.
                ch.cec.ircontrol.MainActivity.shutDown();
            }
        });
    }

    /**
     * Sets the flag, removes the five main buttons and adds four new submenu buttons in the first
     * four slots (110, 190, 270 and 350). The fifth slot stays empty. The submenu views take their
     * context from the layout rather than from the activity field.
     */
    private void showSubmenuButtons(final RelativeLayout layout) {
        submenuOpen = true;
        layout.removeView(setupButton);
        layout.removeView(systemInfoButton);
        layout.removeView(dataTransferButton);
        layout.removeView(aboutButton);
        layout.removeView(exitButton);

        filebrowserButton = new ShiftButton(layout.getContext());
        filebrowserButton.setShifted(true);
        filebrowserButton.setText("Filebrowser");
        filebrowserButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(17));
        filebrowserButton.setTransformationMethod(null);
        // A single drawable instance, loaded once, serves as the icon of all four submenu buttons.
        // The later setBounds calls reapply the same bounds to that shared object.
        Drawable d1 = ContextCompat.getDrawable(layout.getContext(), R.drawable.setup2);
        d1.setBounds(DisplayScaler.scaleValue(15), 5, DisplayScaler.scaleValue(70), DisplayScaler.scaleValue(60));
        filebrowserButton.setCompoundDrawablePadding(DisplayScaler.scaleValue(25));
        filebrowserButton.setCompoundDrawables(d1, null, null, null);
        filebrowserButton.setBackgroundResource(R.drawable.setupbutton);
        filebrowserButton.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
        RelativeLayout.LayoutParams filebrowserButton_Layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(75));
        filebrowserButton_Layout.topMargin = DisplayScaler.scaleValue(110);
        filebrowserButton_Layout.leftMargin = DisplayScaler.scaleValue(20);
        filebrowserButton_Layout.rightMargin = DisplayScaler.scaleValue(20);
        filebrowserButton.setLayoutParams(filebrowserButton_Layout);
        layout.addView(filebrowserButton);

        filebrowserButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                drawer.closeDrawer(Gravity.END);
                // Opens a FileBrowser with scaled arguments 200 and 100. It hides the browser's OK
                // button, enables editing and shows the dialog, and only then lists the app's
                // private files directory.
                FileBrowser browser = new FileBrowser(activity, DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(100));
                browser.getOkButton().setVisibility(View.INVISIBLE);
                browser.enableEditing();
                browser.showDialog();
                browser.listDirectory(activity.getApplication().getFilesDir());
            }
        });

        // Second submenu slot, at top margin 190; its click opens the inherited network info
        // dialog.
        networkInfoButton = new ShiftButton(layout.getContext());
        networkInfoButton.setShifted(true);
        networkInfoButton.setText("Network Info");
        networkInfoButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(17));
        networkInfoButton.setTransformationMethod(null);
        d1.setBounds(DisplayScaler.scaleValue(15), 5, DisplayScaler.scaleValue(70), DisplayScaler.scaleValue(60));
        networkInfoButton.setCompoundDrawablePadding(DisplayScaler.scaleValue(25));
        networkInfoButton.setCompoundDrawables(d1, null, null, null);
        networkInfoButton.setBackgroundResource(R.drawable.setupbutton);
        networkInfoButton.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
        RelativeLayout.LayoutParams networkInfoButton_Layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(75));
        networkInfoButton_Layout.topMargin = DisplayScaler.scaleValue(190);
        networkInfoButton_Layout.leftMargin = DisplayScaler.scaleValue(20);
        networkInfoButton_Layout.rightMargin = DisplayScaler.scaleValue(20);
        networkInfoButton.setLayoutParams(networkInfoButton_Layout);
        layout.addView(networkInfoButton);

        networkInfoButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                drawer.closeDrawer(Gravity.END);
                showNetworkInfo(activity);
            }
        });

        // Third submenu slot, at top margin 270; its click opens the inherited storage dialog.
        updateStorageButton = new ShiftButton(layout.getContext());
        updateStorageButton.setShifted(true);
        updateStorageButton.setText("Update App Storage");
        updateStorageButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(17));
        updateStorageButton.setTransformationMethod(null);
        d1.setBounds(DisplayScaler.scaleValue(15), 5, DisplayScaler.scaleValue(70), DisplayScaler.scaleValue(60));
        updateStorageButton.setCompoundDrawablePadding(DisplayScaler.scaleValue(25));
        updateStorageButton.setCompoundDrawables(d1, null, null, null);
        updateStorageButton.setBackgroundResource(R.drawable.setupbutton);
        updateStorageButton.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
        RelativeLayout.LayoutParams updateStorageButton_Layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(75));
        updateStorageButton_Layout.topMargin = DisplayScaler.scaleValue(270);
        updateStorageButton_Layout.leftMargin = DisplayScaler.scaleValue(20);
        updateStorageButton_Layout.rightMargin = DisplayScaler.scaleValue(20);
        updateStorageButton.setLayoutParams(updateStorageButton_Layout);
        layout.addView(updateStorageButton);

        updateStorageButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                drawer.closeDrawer(Gravity.END);
                showStorageDialog(activity);
            }
        });

        // Fourth submenu slot, at top margin 350; its click opens the inherited reset dialog after
        // closing the drawer.
        factoryResetButton = new ShiftButton(layout.getContext());
        factoryResetButton.setShifted(true);
        factoryResetButton.setText("Factory Reset");
        factoryResetButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(17));
        factoryResetButton.setTransformationMethod(null);
        d1.setBounds(DisplayScaler.scaleValue(15), 5, DisplayScaler.scaleValue(70), DisplayScaler.scaleValue(60));
        factoryResetButton.setCompoundDrawablePadding(DisplayScaler.scaleValue(25));
        factoryResetButton.setCompoundDrawables(d1, null, null, null);
        factoryResetButton.setBackgroundResource(R.drawable.setupbutton);
        factoryResetButton.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
        RelativeLayout.LayoutParams factoryResetButton_Layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(75));
        factoryResetButton_Layout.topMargin = DisplayScaler.scaleValue(350);
        factoryResetButton_Layout.leftMargin = DisplayScaler.scaleValue(20);
        factoryResetButton_Layout.rightMargin = DisplayScaler.scaleValue(20);
        factoryResetButton.setLayoutParams(factoryResetButton_Layout);
        layout.addView(factoryResetButton);

        factoryResetButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                drawer.closeDrawer(Gravity.END);
                showResetDialog(activity);
            }
        });
    }

    /**
     * Reverses showSubmenuButtons: it removes the four submenu views and clears the flag. It then
     * calls showMainButtons, which creates fresh main buttons and listeners rather than reusing
     * the views removed earlier.
     */
    private void hideSubmenuButtons(final RelativeLayout layout) {
        layout.removeView(filebrowserButton);
        layout.removeView(networkInfoButton);
        layout.removeView(updateStorageButton);
        layout.removeView(factoryResetButton);
        submenuOpen = false;
        showMainButtons(layout);
    }


}
