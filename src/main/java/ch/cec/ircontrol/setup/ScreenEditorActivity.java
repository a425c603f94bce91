/*
 * Runs a full-screen layout editor for one page: it loads a page definition chosen by intent
 * extras, renders the page's controls into editorLayout, and lets the user drag new controls from
 * a palette in the title bar or move existing ones, with optional grid snapping. A right-hand
 * drawer built in buildSetupPanel holds the snap and grid-size settings, buttons that open the
 * background, enhanced-control, template, predefined-layout and control-list dialogs, and Save and
 * Cancel. onCreate fixes the order of setup: load the page, read preferences, measure the display,
 * build the drawer, create editorLayout at the page's size, then build the palette, the existing
 * controls and the drag listener. Edits flow back into pageModel through addControl,
 * removeControl, insertControl and setModified, and Save and Cancel consult that state. Snap and
 * grid size are read from shared preferences in onCreate and written back in onDestroy.
 */
package ch.cec.ircontrol.setup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.cec.ircontrol.ControlHost;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.IconView;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.setup.controls.BackgroundSettingsControl;
import ch.cec.ircontrol.setup.controls.BaseControl;
import ch.cec.ircontrol.setup.controls.CompositeControl;
import ch.cec.ircontrol.setup.controls.CopyControlView;
import ch.cec.ircontrol.setup.controls.ImageButtonSetup;
import ch.cec.ircontrol.setup.controls.ImageViewSetup;
import ch.cec.ircontrol.setup.controls.PowerSwitchSetup;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.controls.TextButtonControl;
import ch.cec.ircontrol.setup.controls.ToggleControlView;
import ch.cec.ircontrol.setup.dialogs.FreeVersionReminder;
import ch.cec.ircontrol.setup.dialogs.ListPanel;
import ch.cec.ircontrol.setup.dialogs.TemplatesDialog;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.BackgroundWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;
import ch.cec.ircontrol.widget.controls.ShiftImageButton;

import java.util.ArrayList;

public class ScreenEditorActivity extends android.support.v7.app.AppCompatActivity implements ControlHost
{
    /**
     * Area below the title bar. getRootView returns it, the templates and enhanced-controls
     * dialogs are added to it, and for oversized pages it holds the scroll views that wrap
     * editorLayout.
     */
    RelativeLayout gridLayout;
    /**
     * Holds the page's controls and is sized to the page's width and height. All drag positions
     * are margins inside this layout, and its child order is kept in step with pageModel's control
     * order by the control list's reordering.
     */
    RelativeLayout editorLayout;

    /**
     * When true, drag and drop positions are rounded to a multiple of gridSize. Restored from
     * shared preferences in onCreate and saved in onDestroy.
     */
    private boolean snapToGrid=true;
    /**
     * Grid step in layout pixels. The grid-size field only stores values above zero, so user input
     * can't make the divisions in the drag listener divide by zero.
     */
    private int gridSize = 10;
    private EditText gridSizeField;
    private CheckableButton snapToggle;

    /**
     * Set to true only by loadCompositePage. Save then refreshes the model and clears cachedEditor
     * instead of writing the pages file.
     */
    public boolean hasSavedPage = false;
    private DrawerLayout drawerLayout;
    /**
     * True when the screen is narrower than it is tall. It moves the placing toggle and its "Copy"
     * label to different offsets in the palette row.
     */
    private boolean compactScreen;
    private RelativeLayout titleLayout;

    /**
     * Static, so its value outlives any one activity instance; Save clears it on the composite
     * path after refreshing the model.
     */
    private static CompositeControl cachedEditor;

    /**
     * One shared slot for both the templates dialog and the enhanced-controls dialog. While it
     * holds a dialog, neither dialog can be opened again.
     */
    DialogView templatesDialog;

    private ShiftButton templatesButton;

    SetupScreen pageModel;
    PageDefinition pageController;
    private RelativeLayout setupLayout;

    /**
     * Consulted by onBackPressed, which invokes the most recently added listener with a null view
     * instead of opening the drawer.
     */
    private ArrayList<View.OnClickListener> clickListeners = new ArrayList<>();


    /**
     * Set in onCreate for page definitions of type "Widget" or "Notification"; buildControlPalette
     * reads it.
     */
    boolean readOnly = false;

    /**
     * Looks up the page named by the "page" extra and takes the part given by the "fragment" extra
     * from it. When findSetup returns null, both pageModel and the base-size change are skipped.
     */
    private void loadFragmentPage()
    {
        String page = getIntent().getExtras().getString("page");
        PageType fragment = (PageType) getIntent().getExtras().getSerializable("fragment");
        pageController = SetupDataManager.getInstance().findSetup(page);
        if (pageController!=null)
        {
            pageModel = pageController.getPage(fragment);
            pageController.getPageView().getBaseSize().setDisabled(true);
        }
    }

    /**
     * Used in composite mode. The page definition is fetched from the temp pages under the
     * "PageName" extra and removed from that store right after it is read.
     */
    private void loadCompositePage()
    {
        String name = getIntent().getExtras().getString("PageName");
        pageController = SetupDataManager.getInstance().getTempPage(name);
        SetupDataManager.getInstance().removeTempPage(name);
        // The model being edited is the definition's source; setting hasSavedPage switches Save to
        // the refresh path.
        pageModel = pageController.getSource();
        hasSavedPage = true;
    }


    /**
     * Flipped by snapToggle in the palette row. While true, the next drop onto the editor
     * registers the dropped control with the page, wires its click handler and then turns the flag
     * off again.
     */
    private boolean placingControl = false;



    /**
     * Lays the palette out in one row across titleLayout, left to right at unscaled offsets 5,
     * 120, 240, 350, 450 and 520, then the "Copy" label at 600 with the placing toggle beside or
     * below it. Each offset is the previous one plus a separately scaled step, so rounding in
     * scaleValue can add up along the row.
     */
    private void buildControlPalette()
    {
        int X=DisplayScaler.scaleValue( 5);

        BaseControl control = new TextButtonControl(titleLayout.getContext(), getSettings().getBaseSize(),getSettings().getLoader());
        control.getLayoutParams().leftMargin = X;
        control.getLayoutParams().topMargin = DisplayScaler.scaleValue( 5);

        // Every palette entry goes through the same sequence: enable copy on drag, onOpen, init
        // with the page's base size and loader, then addView into the title layout.
        control.enableCopyOnDrag();
        control.onOpen();
        control.init(getSettings().getBaseSize(),getSettings().getLoader());
        titleLayout.addView(control);

        X+=DisplayScaler.scaleValue( 115);
        control=new ImageButtonSetup(this, getSettings().getBaseSize(),getSettings().getLoader());
        control.getLayoutParams().leftMargin = X;
        control.getLayoutParams().topMargin = DisplayScaler.scaleValue( 5);

        control.enableCopyOnDrag();
        control.onOpen();
        control.init(getSettings().getBaseSize(),getSettings().getLoader());
        titleLayout.addView(control);

        X+=DisplayScaler.scaleValue( 120);
        control = new ImageViewSetup(titleLayout.getContext(), getSettings().getBaseSize(),getSettings().getLoader());
        control.getLayoutParams().leftMargin = X;
        control.getLayoutParams().topMargin = DisplayScaler.scaleValue( 10);


        control.enableCopyOnDrag();

        control.onOpen();
        control.init(getSettings().getBaseSize(),getSettings().getLoader());

        titleLayout.addView(control);

        X+=DisplayScaler.scaleValue( 110);
        control = new ToggleControlView(titleLayout.getContext(), getSettings().getBaseSize(),getSettings().getLoader());
        control.getLayoutParams().leftMargin = X;
        control.getLayoutParams().topMargin = DisplayScaler.scaleValue( 20);

        control.enableCopyOnDrag();

        control.onOpen();
        control.init(getSettings().getBaseSize(),getSettings().getLoader());
        titleLayout.addView(control);

        X+=DisplayScaler.scaleValue( 100);

        control = new PowerSwitchSetup(titleLayout.getContext(), getSettings().getBaseSize(),getSettings().getLoader());
        control.getLayoutParams().leftMargin = X;
        control.getLayoutParams().topMargin = DisplayScaler.scaleValue( 5);

        control.enableCopyOnDrag();
        control.onOpen();
        control.init(getSettings().getBaseSize(),getSettings().getLoader());
        titleLayout.addView(control);

        X+=DisplayScaler.scaleValue( 70);
        control = new CopyControlView(titleLayout.getContext(), getSettings().getBaseSize(),getSettings().getLoader());
        control.getLayoutParams().leftMargin = X;
        control.getLayoutParams().topMargin = DisplayScaler.scaleValue( 5);

        control.enableCopyOnDrag();

        control.onOpen();
        control.init(getSettings().getBaseSize(),getSettings().getLoader());
        titleLayout.addView(control);

        X+=DisplayScaler.scaleValue( 80);


        // Label for the placing toggle, placed at the running X. Its top margin is 2 on compact
        // screens and 20 otherwise.
        TextView text = new TextView(titleLayout.getContext());
        text.setText("Copy");
        text.setTextSize(0,DisplayScaler.toScaledFloat(20));
        text.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        params.setMargins(X,DisplayScaler.scaleValue( compactScreen?2:20),0,0);
        text.setLayoutParams(params);
        titleLayout.addView(text);

        snapToggle=new CheckableButton(titleLayout.getContext());
        params=new RelativeLayout.LayoutParams(DisplayScaler.scaleValue( 36),DisplayScaler.scaleValue( 36));

        // Compact screens put the toggle close under the label (X+10, top 30). Wider screens put
        // it to the right of the label (X+56, top 16).
        params.setMargins(compactScreen?X+DisplayScaler.scaleValue( 10):X+DisplayScaler.scaleValue( 56),compactScreen?DisplayScaler.scaleValue(30): DisplayScaler.scaleValue( 16),0,0);

        snapToggle.setLayoutParams(params);
        titleLayout.addView(snapToggle);

        // snapToggle drives placingControl, not snapToGrid. It starts unchecked because
        // placingControl starts false, and the drop handler unchecks it again after placing a
        // control.
        snapToggle.setChecked(placingControl);
        snapToggle.addOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                placingControl = isChecked;
            }
        });
        // Binding the label lets taps on the "Copy" text reach the toggle as well.
        snapToggle.bindToTextView(text);
        // At this point control holds the CopyControlView, the last palette entry built, and
        // read-only mode disables that entry.
        if (readOnly)
        {
            control.setEnabled(false);
        }
    }

    /**
     * Builds the page's controls into editorLayout and makes a click on any of them open its setup
     * dialog through onControlClicked. Does nothing when no page model was loaded, and it must run
     * after editorLayout has been created in onCreate.
     */
    final void initControls()
    {
        if (pageModel !=null)
        {
            pageModel.buildControls(getSettings().getBaseSize(),getSettings().getLoader(),editorLayout);

            BaseControl[] list = pageModel.getControls();
            for (BaseControl control : list)
            {
                control.setOnClickListener(new DebouncedClickListener()
                {
                    @Override
                    public void onSingleClick(View v)
                    {
                        onControlClicked((BaseControl)v);
                    }
                });
            }
        }
    }

    /**
     * Fills the right-hand drawer: the snap checkbox and grid-size field at the top, five dialog
     * buttons stacked 70 units apart starting at top 140, and Save and Cancel aligned to the
     * bottom. It reads pageModel's type to enable or disable buttons, so it needs a loaded page.
     */
    private void buildSetupPanel()
    {
        RelativeLayout.LayoutParams params;

        TextView label = new TextView(setupLayout.getContext());
        label.setText("Snap to Grid");
        label.setTextSize(0, DisplayScaler.toScaledFloat(16));
        label.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        params1.setMargins(DisplayScaler.scaleValue( 20), DisplayScaler.scaleValue( 40), 0, 0);
        label.setLayoutParams(params1);
        setupLayout.addView(label);

        // Checkbox for snapToGrid. Turning it off disables and blanks the grid-size field; turning
        // it on enables the field and refills it with the current gridSize.
        CheckableButton helpback=new CheckableButton(setupLayout.getContext());
        params = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue( 30), DisplayScaler.scaleValue( 30));

        params.setMargins(DisplayScaler.scaleValue( 130), DisplayScaler.scaleValue( 35),0,0);
        helpback.setLayoutParams(params);
        setupLayout.addView(helpback);

        helpback.setChecked(snapToGrid);
        helpback.addOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                snapToGrid = isChecked;
                if (isChecked)
                {
                    gridSizeField.setEnabled(true);
                    gridSizeField.setText(Integer.toString(gridSize));
                }
                else
                {
                    gridSizeField.setEnabled(false);
                    // Clearing the text runs afterTextChanged with empty input, which leaves
                    // gridSize unchanged, so the old size returns when snapping is turned on
                    // again.
                    gridSizeField.setText("");
                }
            }
        });
        helpback.bindToTextView(label);


        label = new TextView(setupLayout.getContext());
        label.setText("Grid size");
        label.setTextSize(0, DisplayScaler.toScaledFloat(16));
        label.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        params2.setMargins(DisplayScaler.scaleValue( 20), DisplayScaler.scaleValue( 84), 0, 0);
        label.setLayoutParams(params2);
        setupLayout.addView(label);

        gridSizeField=new android.support.v7.widget.AppCompatEditText(setupLayout.getContext());
        gridSizeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Only digits can be typed, so no sign or separator reaches the parser. parseInt can still
        // fail on values beyond int range, such as 9999999999, and that text is then ignored.
        gridSizeField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        gridSizeField.setCursorVisible(true);
        gridSizeField.setLines(1);
        gridSizeField.setTextSize(0, DisplayScaler.toScaledFloat(16));
        gridSizeField.setText(Integer.toString(gridSize));
        gridSizeField.setTextColor(Color.BLACK);
        params = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue( 120), DisplayScaler.scaleValue( 44));

        params.setMargins(DisplayScaler.scaleValue( 130), DisplayScaler.scaleValue( 74), 0, 0);
        gridSizeField.setLayoutParams(params);
        setupLayout.addView(gridSizeField);
        gridSizeField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text keeps the previous gridSize. Example: typing 25 stores 25, while
                // typing 0 leaves the old size in place even though the field shows 0.
                if (gridSizeField.getText().length() > 0)
                {
                    int size;
                    try
                    {
                        size = Integer.parseInt(gridSizeField.getText().toString());
                    }
                    catch (NumberFormatException e)
                    {
                        return;
                    }
                    // a grid size of 0 would divide by zero when snapping
                    if (size > 0)
                    {
                        gridSize = size;
                    }
                }
            }
        });

        // Brings the field in line with the initial snap state read from preferences, before any
        // user interaction.
        if (helpback.isChecked()==false)
        {
            gridSizeField.setEnabled(false);
            gridSizeField.setText("");
        }


        ShiftButton button = new ShiftButton(setupLayout.getContext());
        button.setShiftedText("Fragment Settings",16);

        RelativeLayout.LayoutParams buttonparams=new RelativeLayout.LayoutParams(DisplayScaler.scaleValue( 180),DisplayScaler.scaleValue( 65));
        buttonparams.setMargins(DisplayScaler.scaleValue( 50),DisplayScaler.scaleValue( 140),0, DisplayScaler.scaleValue( 20));
        button.setLayoutParams(buttonparams);
        button.setBackgroundResource(R.drawable.setupbutton);
        setupLayout.addView(button);


        // Closes the drawer, then opens a settings dialog for the page's BackgroundWidget. Any
        // exception raised while building the dialog is logged rather than propagated to the click
        // handler.
        button.setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                drawerLayout.closeDrawer(Gravity.RIGHT);
                try
                {
                    final BackgroundWidget widget = pageModel.getBackground();
                    BackgroundSettingsControl contentSettings=new BackgroundSettingsControl(widget);

                    ControlSetupPage dlg = new ControlSetupPage()
                    {
                        @Override
                        public void onReady()
                        {
                            super.onReady();
                            setTabText(0,"Settings");
                            // Only full pages get a "Page" tab; for every other type the layout
                            // tab is disabled. The fixed-position option is hidden in all cases.
                            if (PageType.PAGE.equals(pageModel.getType()))
                            {
                                setTabText(1,"Page");
                            }
                            else
                            {
                                disableLayoutTab();
                            }
                            hideFixPosition();
                        }

                        @Override
                        public void onSave(BaseControl control)
                        {
                            // Re-applies the background to the editor. An empty color falls back
                            // to white, the same default onCreate sets before applying the
                            // background.
                            widget.applyToLayout(editorLayout);
                            if (StringUtils.isEmpty(widget.getBgColor()))
                            {
                                editorLayout.setBackgroundColor(Color.WHITE);
                            }
                            pageModel.setModified();
                        }

                        @Override
                        public void onDelete(BaseControl control)
                        {
                        }
                    };

                    dlg.showDialog(ScreenEditorActivity.this,contentSettings);
                    // onDelete does nothing for the background, and the dialog's delete button is
                    // hidden.
                    dlg.getDeleteButton().setVisibility(View.INVISIBLE);

                }
                catch (Exception e)
                {
                    Log.logErrorWithCause("Error while creating Fragment Config Dialog", LogCategory.UI,e);
                }
            }
        });

        // Composite pages can't open the fragment settings dialog.
        if (PageType.COMPOSITE.equals(pageModel.getType()))
        {
            button.setEnabled(false);
        }


        button = new ShiftButton(setupLayout.getContext());
        button.setShiftedText("Enhanced Controls", 16);
        buttonparams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue( 180), DisplayScaler.scaleValue( 65));
        buttonparams.setMargins(DisplayScaler.scaleValue( 50), DisplayScaler.scaleValue( 210), 0, DisplayScaler.scaleValue( 20));
        button.setLayoutParams(buttonparams);
        button.setBackgroundResource(R.drawable.setupbutton);
        setupLayout.addView(button);

        button.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
                try
                {
                    // Shares the templates dialog slot, so this does nothing while either dialog
                    // is already open.
                    showEnhancedControls();
                }
                catch (Exception e)
                {
                    Log.logErrorWithCause("Error while creating enhanced controls dialog", LogCategory.UI, e);
                }
            }
        });

        templatesButton = new ShiftButton(setupLayout.getContext());
        templatesButton.setShiftedText("Control Templates", 16);
        buttonparams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue( 180), DisplayScaler.scaleValue( 65));
        buttonparams.setMargins(DisplayScaler.scaleValue( 50), DisplayScaler.scaleValue( 280), 0, DisplayScaler.scaleValue( 20));
        templatesButton.setLayoutParams(buttonparams);
        templatesButton.setBackgroundResource(R.drawable.setupbutton);
        setupLayout.addView(templatesButton);

        templatesButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
                try
                {
                    // Only one templates or enhanced-controls dialog at a time. The overridden
                    // close removes this view from gridLayout and clears the slot, so the button
                    // works again afterwards.
                    if (templatesDialog!=null)
                    {
                        return;
                    }
                    templatesDialog=new TemplatesDialog(ScreenEditorActivity.this, DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(20), ScreenEditorActivity.this, getSettings().getBaseSize())
                    {
                        @Override
                        public void close()
                        {
                            super.onClose();
                            gridLayout.removeView(this);
                            templatesDialog = null;
                        }
                    };
                    // The dialog is filled and titled before it is added to gridLayout, then asked
                    // to lay out.
                    templatesDialog.showContent(null);
                    templatesDialog.setTitle("Control Templates");
                    gridLayout.addView(templatesDialog);
                    templatesDialog.requestLayout();
                }
                catch (Exception e)
                {
                    Log.logErrorWithCause("Error while creating enhanced controls dialog", LogCategory.UI, e);
                }
            }
        });



        button = new ShiftButton(setupLayout.getContext());
        button.setShiftedText("Predefined Layouts", 16);
        buttonparams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue( 180), DisplayScaler.scaleValue( 65));
        buttonparams.setMargins(DisplayScaler.scaleValue( 50), DisplayScaler.scaleValue( 350), 0, DisplayScaler.scaleValue( 20));
        button.setLayoutParams(buttonparams);
        button.setBackgroundResource(R.drawable.setupbutton);
        setupLayout.addView(button);

        button.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
                showPredefinedLayouts();
            }
        });
        // Predefined layouts are offered only for PAGE, SUBPAGE1 to SUBPAGE3 and VIEW; every other
        // page type gets a disabled button.
        if (PageType.PAGE.equals(pageModel.getType()) || PageType.SUBPAGE1.equals(pageModel.getType()) || PageType.SUBPAGE2.equals(pageModel.getType()) || PageType.SUBPAGE3.equals(pageModel.getType())
                || PageType.VIEW.equals(pageModel.getType()))
        {
        }
        else
        {
            button.setEnabled(false);
        }

        button = new ShiftButton(setupLayout.getContext());
        button.setShiftedText("Control List", 16);
        buttonparams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue( 180), DisplayScaler.scaleValue( 65));
        buttonparams.setMargins(DisplayScaler.scaleValue( 50), DisplayScaler.scaleValue( 420), 0, DisplayScaler.scaleValue( 20));
        button.setLayoutParams(buttonparams);
        button.setBackgroundResource(R.drawable.setupbutton);
        setupLayout.addView(button);


        button.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
                // The list dialog lets the user edit, delete and reorder the page's controls.
                showControlList();
            }
        });


        button = new ShiftButton(setupLayout.getContext());

        button.setShiftedText("Save", 16);
        button.setBackgroundResource(R.drawable.setupbutton);
        Drawable pic = ContextCompat.getDrawable(getApplicationContext(), R.drawable.checkicon);

        pic.setBounds(DisplayScaler.scaleValue(15), 0, DisplayScaler.scaleValue(50), DisplayScaler.scaleValue(35));
        button.setCompoundDrawablePadding(DisplayScaler.scaleValue( 6));
        button.setCompoundDrawables(pic, null, null, null);
        buttonparams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue( 120), DisplayScaler.scaleValue( 65));
        buttonparams.setMargins(DisplayScaler.scaleValue( 20), DisplayScaler.scaleValue( 135), 0, DisplayScaler.scaleValue( 20));
        buttonparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        button.setLayoutParams(buttonparams);
        setupLayout.addView(button);

        button.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Composite pages refresh their model and drop cachedEditor; all other pages are
                // persisted by writing the whole pages file. On both paths the page definition is
                // released before the activity finishes.
                if (hasSavedPage)
                {
                    pageModel.refresh();
                    cachedEditor = null;
                }
                else
                {
                    SetupDataManager.getInstance().writePagesFile();
                }
                pageController.release();
                resetEditorState();
                finish();
            }
        });


        button = new ShiftButton(setupLayout.getContext());
        button.setShiftedText("Cancel", 16);
        button.setBackgroundResource(R.drawable.setupbutton);
        buttonparams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue( 120), DisplayScaler.scaleValue( 65));
        buttonparams.setMargins(DisplayScaler.scaleValue( 150), DisplayScaler.scaleValue( 130), 0, DisplayScaler.scaleValue( 20));
        buttonparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        button.setLayoutParams(buttonparams);
        setupLayout.addView(button);

        button.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v)
            {
                // Unmodified pages close at once. Modified ones first ask whether the changes
                // should be discarded.
                if (pageModel.isModified())
                {
                    YesNoDialog dialog=new YesNoDialog(ScreenEditorActivity.this,DisplayScaler.scaleValue(600),DisplayScaler.scaleValue(145),DisplayScaler.scaleValue(400),DisplayScaler.scaleValue(265))
                    {
                        @Override
                        public void fillContent(RelativeLayout layout, Object reference)
                        {
                            super.fillContent(layout,reference);
                            TextView label=new TextView(layout.getContext());
                            label.setText("Close editor and discard changes?");
                            label.setTextColor(Color.BLACK);
                            label.setTextSize(0,DisplayScaler.toScaledFloat(18));

                            RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

                            params.setMargins(DisplayScaler.scaleValue(13),DisplayScaler.scaleValue(26),DisplayScaler.scaleValue(13),0);
                            label.setLayoutParams(params);
                            label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            layout.addView(label);

                        }


                        @Override
                        public void onYes()
                        {
                            // Yes hands TRUE to the result listener registered below, which
                            // performs the release and close.
                            setResult(Boolean.TRUE);
                        }



                        @Override
                        public void close()
                        {
                            super.close();
                        }

                        @Override
                        public void onNo()
                        {
                            super.onNo();
                            // No keeps the editor open and only closes the drawer.
                            drawerLayout.closeDrawer(Gravity.RIGHT);
                        }
                    };
                    DialogActivity.DialogEntry entry = dialog.showDialog();
                    dialog.setTitle("Close Layout Editor");
                    entry.setListener(new DialogActivity.ResultListener()
                    {
                        @Override
                        public void onResult(Object result)
                        {
                            if (Boolean.TRUE.equals(result))
                            {
                                // Release and finish run 200 ms later on gridLayout's message
                                // queue rather than inside the result callback.
                                gridLayout.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        pageController.release();
                                        resetEditorState();
                                        finish();
                                    }
                                },200);
                            }
                        }
                    });
                }
                else
                {
                    pageController.release();
                    resetEditorState();
                    finish();
                }
            }
        });


        // button still refers to Cancel here. It gets the delete icon on its left with the same
        // bounds and padding as Save's check icon, and setTransformationMethod(null) turns off any
        // text transformation such as all caps.
        button.setTransformationMethod(null);
        button.setBackgroundResource(R.drawable.setupbutton);
        pic = ContextCompat.getDrawable(getApplicationContext(), R.drawable.deleteicon);
        pic.setBounds(DisplayScaler.scaleValue(15), 0, DisplayScaler.scaleValue(50), DisplayScaler.scaleValue(35));
        button.setCompoundDrawablePadding(DisplayScaler.scaleValue( 6));
        button.setCompoundDrawables(pic, null, null, null);
    }

    private void resetEditorState()
    {
        if (!hasSavedPage)
        {

        }
    }


    /**
     * Opens the predefined layouts dialog with this activity as both its context and its host.
     */
    private void showPredefinedLayouts()
    {
        DialogView control=new PredefinedLayoutsDialog(this,this,DisplayScaler.scaleValue(400),DisplayScaler.scaleValue(120),DisplayScaler.scaleValue(600),DisplayScaler.scaleValue(450));
        control.showDialog();
    }


    /**
     * Shows a dialog listing every control of the page, type on the left and widget name on the
     * right, with edit and delete actions. Reordering in the list is mirrored into editorLayout
     * and pageModel.
     */
    private void showControlList()
    {
        final DialogView dialog=new DialogView(ScreenEditorActivity.this,DisplayScaler.scaleValue(200),DisplayScaler.scaleValue(120),DisplayScaler.scaleValue(600),DisplayScaler.scaleValue(600))
        {
            @Override
            public void fillContent(RelativeLayout layout, Object reference)
            {
                final SelectableArrayAdapter<BaseControl> adapter = new SelectableArrayAdapter<BaseControl>(layout.getContext(),R.layout.listitem)
                {
                    @Override
                    public View createView(int position, ViewGroup parent) {
                        RelativeLayout item = new RelativeLayout(parent.getContext());

                        // Rows are a fixed 46 scaled units high. The type text stops 250 units
                        // short of the right edge and the name starts 223 units from the left,
                        // each clipped to one line with an ellipsis.
                        item.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(46)));
                        BaseControl control = getItem(position);


                        TextView text = new TextView(item.getContext());

                        text.setText(control.getControlTypeText());
                        text.setTextSize(0, DisplayScaler.toScaledFloat(18));
                        text.setTextColor(0xFF000000);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                        params.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(250), 0);
                        text.setLayoutParams(params);
                        text.setLines(1);
                        text.setEllipsize(TextUtils.TruncateAt.END);

                        item.addView(text);


                        text = new TextView(item.getContext());

                        text.setText(control.getWidget().getName());
                        text.setTextSize(0, DisplayScaler.toScaledFloat(18));
                        text.setTextColor(0xFF000000);

                        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                        params.setMargins(DisplayScaler.scaleValue(223), DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(6), 0);
                        text.setLayoutParams(params);
                        text.setLines(1);
                        text.setEllipsize(TextUtils.TruncateAt.END);

                        item.addView(text);

                        return item;
                    }
                };

                final ListPanel panel=new ListPanel("Controls")
                {
                    // finds the control whose list position was changed and moves it in the editor layout accordingly
                    @Override
                    public void refreshActions()
                    {
                        super.refreshActions();
                        // Walks editor children and adapter items in parallel. The first index
                        // where they differ becomes original; if the next adapter item is that
                        // child, an item moved up into original (target 0), otherwise the child at
                        // original moved down (target 1). j is the next index where both agree
                        // again. Example: [A,B,C,D] listed as [A,C,B,D] gives original 1, target 0
                        // and j 3, so the child at 2, C, moves to 1.
                        int original = -1;
                        int target = 0;
                        int j = -1;
                        for (int i = 0; i < editorLayout.getChildCount(); i++)
                        {
                            View child = editorLayout.getChildAt(i);
                            BaseControl control = adapter.getItem(i);
                            if (original == -1 && !child.equals(control))
                            {
                                View nchild = adapter.getItem(i + 1);

                                if (nchild.equals(child))
                                {
                                    original = i;
                                    target = 0;
                                }
                                else
                                {
                                    original = i;
                                    target = 1;
                                }
                            }
                            if (original >= 0 && child.equals(control))
                            {
                                j = i;
                                break;
                            }
                        }
                        // Both orders already agree, so nothing moves.
                        if (original == -1)
                        {
                            return;
                        }
                        // No later match means the moved item ended up last.
                        if (j == -1)
                        {
                            j = adapter.getCount();
                        }

                        // Moving down: [A,B,C,D] listed as [A,C,D,B] gives original 1 and no later
                        // match, so j becomes 4 and B is reinserted at index 3.
                        if (target != 0)
                        {
                            View child = editorLayout.getChildAt(original);
                            editorLayout.removeView(child);

                            editorLayout.addView(child, j - 1);
                            int target2 = j - 1;
                            // The model gets the same remove and insert, so its order keeps
                            // matching the layout's child order.
                            pageModel.removeControl((BaseControl) child);
                            pageModel.insertControl((BaseControl) child, target2);

                        }
                        else
                        {
                            View child = editorLayout.getChildAt(j - 1);
                            editorLayout.removeView(child);
                            editorLayout.addView(child, original);

                            int target2 = original;
                            pageModel.removeControl((BaseControl) child);
                            pageModel.insertControl((BaseControl) child, target2);

                        }
                    }


                    @Override
                    public void onSelectionChanged(Object selection)
                    {
                        super.onSelectionChanged(selection);
                        // Edit and delete act on the selected item, so both are enabled only while
                        // something is selected.
                        getEditButton().setEnabled(selection!=null);
                        getDeleteButton().setEnabled(selection!=null);
                    }
                };
                panel.attachTo(layout, DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(20), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                // Controls are added from the palette, not from this list.
                panel.getAddButton().setVisibility(View.INVISIBLE);
                panel.setAdapter(adapter);
                // The list starts in the model's order, which is what refreshActions compares
                // against editorLayout's children.
                adapter.addAll(pageModel.getControls());
                panel.getDeleteButton().setOnClickListener(new DebouncedClickListener()
                {
                    @Override
                    public void onSingleClick(View v)
                    {
                        YesNoDialog dialog=new YesNoDialog(getActivity(),DisplayScaler.scaleValue(400),DisplayScaler.scaleValue(146),DisplayScaler.scaleValue(400),DisplayScaler.scaleValue(265))
                        {
                            @Override
                            public void fillContent(RelativeLayout layout, Object reference)
                            {
                                super.fillContent(layout,reference);

                                // The selection is read when the dialog builds its text; the
                                // delete button is only enabled while an item is selected.
                                BaseControl control = (BaseControl) panel.getSelectedItem();

                                TextView label=new TextView(layout.getContext());
                                label.setText("Delete "+control.getControlTypeText()+" "+control.getWidget().getName()+"?");
                                label.setTextColor(Color.BLACK);
                                label.setTextSize(0,DisplayScaler.toScaledFloat(18));

                                RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

                                params.setMargins(DisplayScaler.scaleValue(13),DisplayScaler.scaleValue(26),DisplayScaler.scaleValue(13),0);
                                label.setLayoutParams(params);


                                label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                layout.addView(label);
                            }

                            @Override
                            public void onYes()
                            {
                                // Removes the control from all three places that track it, the
                                // list, the layout and the model, then disposes its widget and
                                // closes the control.
                                BaseControl control = (BaseControl) panel.getSelectedItem();
                                adapter.remove(control);
                                editorLayout.removeView(control);
                                pageModel.removeControl(control);
                                control.getWidget().dispose();
                                control.onClose();

                            }
                        };
                        dialog.showDialog();

                        dialog.setTitle("Delete Control");

                    }
                });

                panel.getEditButton().setOnClickListener(new DebouncedClickListener()
                {
                    @Override
                    public void onSingleClick(View v)
                    {
                        final BaseControl control = (BaseControl) panel.getSelectedItem();

                        ControlSetupPage dlg = new ControlSetupPage()
                        {
                            @Override
                            public void onSave(BaseControl control)
                            {
                                // After the dialog saves, the control is repopulated, the page is
                                // marked modified and the list rows are redrawn so changed names
                                // show.
                                control.populate();
                                pageModel.setModified();
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onDelete(BaseControl control)
                            {

                            }
                        };
                        dlg.showDialog(ScreenEditorActivity.this,control);
                        dlg.getDeleteButton().setVisibility(View.INVISIBLE);
                    }
                });
            }
        };
        dialog.showDialog();
        dialog.setTitle("Controls");
        // The list works through its own buttons, so the dialog's OK button is hidden.
        dialog.getOkButton().setVisibility(View.INVISIBLE);

    }

    @Override
    public PageController getPageController()
    {
        // Both getters read the page view of pageController, so they need a loaded page.
        return getSettings();
    }

    public PageController getSettings()
    {
        return pageController.getPageView();
    }

    @Override
    public void setClickListener(View.OnClickListener clickListener)
    {

    }

    /**
     * Opens the setup dialog for a control clicked in the editor. When the free-version reminder
     * check returns true, the method returns without opening anything.
     */
    public void onControlClicked(BaseControl control)
    {
        if (FreeVersionReminder.checkAndShowReminder())
            return;

        ControlSetupPage dlg = new ControlSetupPage()
        {
            @Override
            public void onSave(BaseControl control)
            {
                pageModel.setModified();
            }

            @Override
            public void onDelete(BaseControl control)
            {
                // Delete removes the control from the layout and the model; its widget is disposed
                // only when one is present.
                editorLayout.removeView(control);
                pageModel.removeControl(control);
                if (control.getWidget()!=null)
                {
                    control.getWidget().dispose();
                }
            }
        };
        dlg.setMode(-1);
        dlg.showDialog(this,control);
    }

    @Override
    public boolean tryLock(String key)
    {
        // Always reports that the lock was not taken.
        return false;
    }

    @Override
    public View getRootView()
    {
        // Hosted dialogs attach here rather than to editorLayout, whose children mirror the page's
        // control list.
        return gridLayout;
    }

    @Override
    public void unlock(String text)
    {

    }


    public boolean isPlacingControl()
    {
        // Exposes the flag set by the palette's placing toggle and cleared by the drop handler.
        return placingControl;
    }

    /**
     * Opens the enhanced controls dialog in the shared templatesDialog slot, so nothing happens
     * while it or the templates dialog is already shown. Its OK button is hidden.
     */
    public void showEnhancedControls()
    {
        if (templatesDialog != null)
            return;
        templatesDialog=new EnhancedControlsDialog(this,this,DisplayScaler.scaleValue(100),DisplayScaler.scaleValue(50),DisplayScaler.scaleValue(660),DisplayScaler.scaleValue(600));
        templatesDialog.getOkButton().setVisibility(View.INVISIBLE);
        templatesDialog.showContent(null);
        templatesDialog.setTitle("Enhanced Controls");
        gridLayout.addView(templatesDialog);
        templatesDialog.requestLayout();

    }

    public PageDefinition getPage()
    {
        return pageController;
    }

    @Override
    public void onBackPressed()
    {
        // Back never leaves the editor directly: it calls the last registered click listener with
        // a null view, or opens the end drawer, where Save and Cancel live.
        if (clickListeners.size() > 0)
        {
            clickListeners.get(clickListeners.size() - 1).onClick(null);
        }
        else
        {
            drawerLayout.openDrawer(Gravity.END);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screen_editor);

        titleLayout=((RelativeLayout)findViewById(R.id.titlelayout));
        gridLayout=((RelativeLayout)findViewById(R.id.gridlayout));
        setupLayout=((RelativeLayout)findViewById(R.id.setuplayout));
        drawerLayout=(DrawerLayout)findViewById(R.id.drawer_layout);

            EventDispatcher.disable();

        // Mode "Composite" loads a temp page; any other value, including a missing extra, loads a
        // page fragment by name.
        String mode = getIntent().getExtras().getString("Mode");
        if ("Composite".equals(mode))
        {
            loadCompositePage();
        }
        else
        {
            loadFragmentPage();
        }

        // Widget and notification definitions open read-only; in this class that only disables the
        // copy palette entry.
        if ("Widget".equals(pageController.getType()) || "Notification".equals(pageController.getType()))
        {
            readOnly = true;
        }

        // Defaults of snap on and grid size 10 apply until onDestroy has saved other values.
        SharedPreferences mPrefs = getSharedPreferences("IRControlSettings", 0);
        snapToGrid = mPrefs.getBoolean("Editor.SnapToGrid", Boolean.TRUE);
        gridSize = mPrefs.getInt("Editor.GridSize",10);



        // Consumes every touch on the drawer panel so it doesn't fall through to the page beneath.
        setupLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                return true;
            }
        });

        // Must run before any scaleValue call below and before the orientation check, which reads
        // the measured screen size.
        DisplayScaler.measure(this);

        compactScreen = false;
        // Portrait counts as compact; a square screen does not.
        if (DisplayScaler.getScreenWidth() < DisplayScaler.getScreenHeight())
        {
            compactScreen = true;
        }

        buildSetupPanel();
        // Leaves 70 scaled units at the top of the main content for the title bar and palette.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.maincontent);
        ((RelativeLayout.LayoutParams) layout.getLayoutParams()).topMargin = DisplayScaler.scaleValue( 70);

        layout = (RelativeLayout) findViewById(R.id.setuplayout);
        layout.getLayoutParams().width = DisplayScaler.scaleValue( 320);

        gridLayout.setBackgroundColor(Color.LTGRAY);

        // Pages larger than the screen in either direction are wrapped in a vertical ScrollView
        // holding a HorizontalScrollView, so both axes scroll; for example a 1600x900 page on a
        // 1280x800 screen. Smaller pages sit directly in gridLayout.
        if (pageModel.getWidth() > DisplayScaler.getScreenWidth() || pageModel.getHeight() > DisplayScaler.getScreenHeight())
        {
            ScrollView scroller = new ScrollView(gridLayout.getContext());
            scroller.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            gridLayout.addView(scroller);

            HorizontalScrollView hscroller = new HorizontalScrollView(scroller.getContext());
            hscroller.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            scroller.addView(hscroller);

            editorLayout = new RelativeLayout(hscroller.getContext());
            RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(pageModel.getWidth(),pageModel.getHeight());
            editorLayout.setLayoutParams(params);
            hscroller.addView(editorLayout);
        }
        else
        {
            editorLayout = new RelativeLayout(gridLayout.getContext());
            RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(pageModel.getWidth(),pageModel.getHeight());
            editorLayout.setLayoutParams(params);
            gridLayout.addView(editorLayout);
        }
        // White is the default; applyToLayout below may replace it with the page background.
        editorLayout.setBackgroundColor(Color.WHITE);
        editorLayout.setScrollContainer(false);


        pageModel.getBackground().applyToLayout(editorLayout);
        if (PageType.COMPOSITE.equals(pageModel.getType()))
        {
            // Composite pages take their background color from the page name, which must then be a
            // string Color.parseColor accepts, such as "#RRGGBB"; other non-empty text makes it
            // throw IllegalArgumentException.
            String color = pageModel.getName();
            if (StringUtils.isNotEmpty(color))
            {
                editorLayout.setBackgroundColor(Color.parseColor(color));
            }

        }


        // Title-bar button at the right edge that opens the settings drawer when closed and closes
        // it when open.
        ShiftImageButton button = new ShiftImageButton(this);
        button.setImageResource(R.drawable.setup2);
        button.setPadding(0,0,0,0);
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(DisplayScaler.scaleValue( 53),DisplayScaler.scaleValue( 53));
        params.setMargins(0,DisplayScaler.scaleValue( 10),DisplayScaler.scaleValue( 20),DisplayScaler.scaleValue( 10));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        button.setLayoutParams(params);
        titleLayout.addView(button);


        button.setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                if (drawerLayout.isDrawerOpen(Gravity.END))
                {
                    drawerLayout.closeDrawer(Gravity.END);
                }
                else
                {
                    drawerLayout.openDrawer(Gravity.END);
                }
            }
        });

        // Help icon 100 units in from the right edge. It opens the editor manual in a browser
        // through an ACTION_VIEW intent started from the current activity, in German for language
        // code "de" and in English otherwise.
        IconView help=new IconView(this);
        help.setBackgroundResource(R.drawable.systemhelp);
        params=new RelativeLayout.LayoutParams(DisplayScaler.scaleValue( 40),DisplayScaler.scaleValue( 40));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(0,DisplayScaler.scaleValue( 16),DisplayScaler.scaleValue( 100),0);
        help.setLayoutParams(params);
        help.setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSingleClick(View view)
            {
                String help=null;
                if ("de".equals(IRControlApplication.getLanguageCode()))
                {
                    help="http://help.example/handbuch/layouts/layout-editor/";
                }
                else
                {
                    help="http://help.example/manual/layouts/layout-editor/";
                }

                if (help!=null)
                {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(help));
                    IRControlApplication.getCurrentActivity().startActivity(intent);
                }
            }
        });

        titleLayout.addView(help);


        // Palette and existing controls are built only now, because initControls adds the page's
        // controls into editorLayout.
        buildControlPalette();
        initControls();

        // Handles both moving and placing: DRAG_LOCATION keeps the dragged control under the
        // pointer and DROP sets its final spot. Positions center the control on the pointer and
        // then snap to the grid: pointer x 137 and width 40 give 117, which grid 10 turns into
        // 110. Java division truncates toward zero, so -17 snaps to -10. Returning true for every
        // event keeps drag events coming.
        editorLayout.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                if (event.getAction() == DragEvent.ACTION_DROP) {
                    if (event.getLocalState() instanceof BaseControl) {

                        BaseControl control = (BaseControl) event.getLocalState();
                        // The control is already on the page, usually because DRAG_LOCATION moved
                        // it in, so only its position changes here.
                        if (control.getParent().equals(editorLayout)) {
                            RelativeLayout.LayoutParams params = control.getLayoutParams();
                            int x = (int) event.getX() - control.getMeasuredWidth() / 2;
                            int y = (int) event.getY() - control.getMeasuredHeight() / 2;
                            if (snapToGrid) {
                                x = (x / gridSize) * gridSize;
                                y = (y / gridSize) * gridSize;
                            }
                            params.leftMargin = x;
                            params.topMargin = y;

                            control.setLayoutParams(params);

                            // Any drop counts as a change, so Cancel will ask before discarding.
                            pageModel.setModified();
                            // In placing mode the first drop onto the editor also registers the
                            // copy that BaseControl.showDialog added to the layout (a palette
                            // control was already registered while dragged in) and wires its
                            // click handler, then switches placing mode off and unchecks the
                            // toggle so the next drop only moves a control.
                            if (placingControl) {
                                // The contains check keeps a control that is already registered
                                // from being added to the model a second time.
                                if (!java.util.Arrays.asList(pageModel.getControls()).contains(control)) {
                                    pageModel.addControl(control);
                                }

                                control.setOnClickListener(new DebouncedClickListener() {
                                    @Override
                                    public void onSingleClick(View v) {
                                        onControlClicked((BaseControl) v);
                                    }
                                });
                                placingControl = false;
                                snapToggle.setChecked(false);
                            }

                        } else {
                            // A control from elsewhere is detached from its current parent first,
                            // since a view can have only one parent; then it is positioned, added
                            // to the layout, registered with the page and given its click handler.
                            if (control.getParent() != null) {
                                ((ViewGroup) control.getParent()).removeView(control);
                            }
                            RelativeLayout.LayoutParams params = control.getLayoutParams();
                            int x = (int) event.getX() - control.getMeasuredWidth() / 2;
                            int y = (int) event.getY() - control.getMeasuredHeight() / 2;
                            if (snapToGrid) {
                                x = (x / gridSize) * gridSize;
                                y = (y / gridSize) * gridSize;
                            }
                            params.leftMargin = x;
                            params.topMargin = y;
                            control.setLayoutParams(params);

                            editorLayout.addView(control);
                            pageModel.addControl(control);

                            control.setOnClickListener(new DebouncedClickListener() {

                                @Override
                                public void onSingleClick(View v) {
                                    onControlClicked((BaseControl) v);
                                }
                            });
                        }
                    }
                }
                else if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION)
                {
                    // The first location event for a control outside editorLayout moves it in and
                    // registers it with the page, so later events and the drop treat it as a page
                    // control.
                    BaseControl control = (BaseControl) event.getLocalState();
                    if (control.getParent().equals(editorLayout)== false)
                    {
                        ((ViewGroup) control.getParent()).removeView(control);
                        editorLayout.addView(control);
                        pageModel.addControl(control);
                        control.setOnClickListener(new DebouncedClickListener() {
                            @Override
                            public void onSingleClick(View v) {
                                onControlClicked((BaseControl) v);
                            }
                        });
                    }

                    // Centering uses the measured size from the last layout pass.
                    RelativeLayout.LayoutParams params = control.getLayoutParams();
                    int x = (int) event.getX() - control.getMeasuredWidth() / 2;
                    int y = (int) event.getY() - control.getMeasuredHeight() / 2;
                    if (snapToGrid) {
                        x = (x / gridSize) * gridSize;
                        y = (y / gridSize) * gridSize;
                    }
                    params.leftMargin = x;
                    params.topMargin = y;
                    control.setLayoutParams(params);

                }

                return true;
            }
        });


        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerClosed(View paramView) {

            }

            @Override
            public void onDrawerSlide(View paramView, float paramFloat)
            {

            }

            @Override
            public void onDrawerOpened(View paramView)
            {

            }

            @Override
            public void onDrawerStateChanged(int paramInt) {

            }

        });

        // setAllowReturnTransitionOverlap exists from API 21 on, hence the version check.
        if(Build.VERSION.SDK_INT>=21)
        {
            getWindow().setAllowReturnTransitionOverlap(false);
        }


    }

    @Override
    protected void onDestroy()
    {
        // Saves the grid settings with commit, which writes synchronously, then detaches the page
        // controls and drops the references to views, the page and the open dialog.
        SharedPreferences.Editor ed = getSharedPreferences("IRControlSettings", 0).edit();
        ed.putBoolean("Editor.SnapToGrid", snapToGrid);
        ed.putInt("Editor.GridSize", gridSize);
        ed.commit();

        // Controls are removed from editorLayout before that field is set to null below.
        editorLayout.removeAllViews();
        titleLayout = null;
        gridLayout = null;
        setupLayout = null;
        drawerLayout = null;
        editorLayout = null;
        pageModel = null;
        pageController = null;
        templatesDialog = null;
        super.onDestroy();
    }
}
