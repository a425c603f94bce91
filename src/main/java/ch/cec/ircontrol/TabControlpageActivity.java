/*
 * Shows a control page as a title bar, a swipeable pager of tab pages, a left context drawer and a
 * right setup drawer, with optional page indicators and, on large screens, an ad banner. Startup
 * is staged through the ProgressTask startupLoader: onCreate builds the header and main page, and
 * the loader's finish callback then either finishes a page without tabs or adds 100 per tab and
 * runs setupPager. Each PageFragment takes its 100 back when its view is built, and the second
 * finish callback attaches per-tab context layers and calls onPagesReady to remove the loading
 * view. Configuration changes arrive through applySetting, and widgets coordinate gesture
 * ownership through tryLock/unlock, which block pager swipes and pin an open drawer.
 */
package ch.cec.ircontrol;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.MacroRecorder;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupDrawer;
import ch.cec.ircontrol.setup.dialogs.PrivacyPolicyDialog;
import ch.cec.ircontrol.trial.TrialManager;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.BackgroundWidget;
import ch.cec.ircontrol.widget.ControlledViewPager;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.ViewLinkWidget;
import ch.cec.ircontrol.widget.controls.ShiftImageButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Host for one control file; events from the EventDispatcher go to the top-level PageController,
 * and it serves fragments and widgets as their ControlHost.
 */
public class TabControlpageActivity extends android.support.v7.app.AppCompatActivity implements ControlHost, EventListener {
    /**
     * Read from the "ControlFile" intent extra, passed on again by restartPage, and used as the
     * key for SetupDataManager refresh marks; the value "EMPTY" makes onResume return early.
     */
    private String controlFile;
    /**
     * Top-level controller that holds the tab file list, the sub page controllers and the per-tab
     * context layouts by pager position; it is set to null in onDestroy, which is why queued
     * callbacks check it first.
     */
    private PageController pageManager;
    private PageAdapter pagerAdapter;
    private ControlledViewPager viewPager;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ShiftImageButton setupButton;
    private RelativeLayout gridLayout;
    /**
     * Parent of the indicator strips; on small screens it also serves as the page container that
     * the main page group is built into.
     */
    private RelativeLayout pageIndicatorLayout;
    /**
     * Context layer of the selected tab, used only when the main page has no context fragment of
     * its own; while it is non-null the left drawer is unlocked.
     */
    private RelativeLayout activePageLayout;
    /**
     * True when the main page built its own context fragment into contextLayout; the per-tab
     * context layers are then neither created nor switched.
     */
    private boolean contextActive;
    private ShiftImageButton menuButton;
    private RelativeLayout contextLayout;
    private GestureDetector.OnGestureListener gestureListener;
    private GestureDetector gestureDetector;
    private View.OnClickListener backClickListener;
    /**
     * Built in the first global layout after setupPager, so it stays null until then and
     * updatePageIndicators tolerates that.
     */
    private RelativeLayout[] pageIndicators;
    private int selectedIndicatorColor = Color.GREEN;
    private int indicatorColor = Color.LTGRAY;
    private BackgroundWidget mainPageConfig;
    private BackgroundWidget headerConfig;
    private boolean indicatorVisible = true;
    /**
     * Remembered so onResume can hide the navigation bar again after the activity returns to the
     * foreground.
     */
    private boolean navigationHidden;
    private boolean menuVisible = true;
    /**
     * Static because the static PageFragment reads it; set in onCreate when the application's
     * trouble level is 4 or more.
     */
    private static boolean isLargeScreen;
    /**
     * Counter of pending startup work in units of 100; the sub page controllers share it as their
     * loader, and its finish callbacks drive the later startup stages.
     */
    private ProgressTask startupLoader;
    /**
     * Component that holds the gesture lock, or null when none does; only the owner can release
     * it.
     */
    private String gestureLockOwner = null;
    /**
     * On large screens a fixed-size child of pageIndicatorLayout, offset horizontally and kept
     * clear of the ad area at the bottom; otherwise the indicator layout itself.
     */
    private RelativeLayout pageContainer;
    private int defaultWidth = 1920;
    private int defaultHeight = 1128;


    /**
     * Fragment for one tab that builds its own PageController from the tab file and position
     * stored in its arguments, registers that controller with the activity's top-level controller,
     * and reports progress to the activity's startup loader.
     */
    public static class PageFragment extends Fragment {
        /**
         * Stores the file under "FILE" and the pager position under "POS" so that the fragment can
         * rebuild its page from its arguments alone.
         */
        public static PageFragment newInstance(int sectionNumber, String controlFile) {
            PageFragment fragment = new PageFragment();
            Bundle args = new Bundle();
            args.putString("FILE", controlFile);
            args.putInt("POS", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PageFragment() {
            super();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_tab_controlpage, container, false);
            String controlFile = getArguments().getString("FILE");
            int posInPager = getArguments().getInt("POS");
            RelativeLayout gridLayout = (RelativeLayout)rootView.findViewById(R.id.gridlayout);
            // The page group's background is applied to this layout a few lines below, after the
            // page is built.
            gridLayout.setBackgroundResource(android.R.color.transparent);
            PageController currentPage = ((TabControlpageActivity)this.getActivity()).getPageController();

            RelativeLayout parentLayout;
            // On large screens the page goes into a screen-sized child with the same offset and
            // bottom margin as the activity's pageContainer, so tab content lines up with the main
            // page.
            if (isLargeScreen) {
                parentLayout = new RelativeLayout(gridLayout.getContext());
                RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(DisplayScaler.getScreenWidth(), DisplayScaler.getScreenHeight());
                parentParams.setMargins(DisplayScaler.getOffsetX(), 0, 0, (int) DisplayScaler.toScaledFloat(100));
                parentLayout.setLayoutParams(parentParams);
                gridLayout.addView(parentLayout);
            } else {
                parentLayout = gridLayout;
            }
            // The sub page reuses the top-level base size and loader, so its scaling matches the
            // main page and its loading work counts toward the same startup progress.
            PageController controller = new PageController(controlFile, currentPage.getBaseSize(), currentPage.getLoader());
            controller.setLoader(currentPage.getLoader());
            controller.build(controller.getBaseSize(), parentLayout);
            controller.getGroup(PageType.PAGE).applyToLayout(gridLayout);
            // Registering by position lets getRootView and initContextLayers find this controller
            // from the pager index.
            currentPage.putSubPage(posInPager, controller);
            controller.loadContext();
            ((TabControlpageActivity)this.getActivity()).getStartupLoader().decrement(100);
            return rootView;
        }
    }

    /**
     * Adapter over the tab files. getItem creates the fragment for a position and getCount returns the tab
     * count, both read from pageManager.
     */
    public class PageAdapter extends FragmentPagerAdapter {

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The position indexes the tab file array directly, so getCount and getItem must read
            // the same array.
            return PageFragment.newInstance(position, pageManager.getTabFiles()[position]);
        }

        @Override
        public int getCount() {
            return TabControlpageActivity.this.pageManager.getTabFiles().length;
        }
    }

    /**
     * Recolors and shows or hides each indicator; for example, with 3 tabs and current 1, strip 1
     * gets selectedIndicatorColor and strips 0 and 2 get indicatorColor. It returns without effect
     * while the indicators are not built yet.
     */
    private void updatePageIndicators(int current) {
        for (int i = 0; i < pageManager.getTabFiles().length; i++)
            if (pageIndicators != null && i < pageIndicators.length) {
                if (i == current) pageIndicators[i].setBackgroundColor(selectedIndicatorColor);
                else pageIndicators[i].setBackgroundColor(indicatorColor);
                if (indicatorVisible) pageIndicators[i].setVisibility(View.VISIBLE);
                else pageIndicators[i].setVisibility(View.INVISIBLE);
            }

    }

    /**
     * Applies one named setting to the title buttons, indicators or system bars, and must run on
     * the UI thread. Visibility values other than "true" or "false" leave the state unchanged, and
     * unknown property names are ignored.
     */
    private  void applySettingNow(String property, String value) {
        if ("setupbutton.visible".equals(property)) {
            if ("true".equals(value)) setupButton.setVisibility(View.VISIBLE);
            else if ("false".equals(value)) setupButton.setVisibility(View.INVISIBLE);
        } else if ("setupbutton.bitmap".equals(property)) {
            Bitmap bitmap = ImageCache.loadBitmap(value);
            // The bitmap replaces the default setup image, and padding and background are cleared
            // so the image fills the button itself.
            setupButton.setImageBitmap(bitmap);
            setupButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            setupButton.setPadding(0, 0, 0, 0);
            setupButton.setBackground(null);
        } else if ("menubutton.visible".equals(property)) {
            if ("true".equals(value)) {
                if (menuButton != null) menuButton.setVisibility(View.VISIBLE);
                // The flag is kept even if the button does not exist yet; the drawer code reads
                // menuVisible before showing the button.
                menuVisible= true;
            } else if ("false".equals(value)) {
                menuVisible= false;
                if (menuButton == null)
                    return;
                menuButton.setVisibility(View.INVISIBLE);
            }

        } else if ("menubutton.bitmap".equals(property)) {
            Bitmap bitmap = ImageCache.loadBitmap(value);
            menuButton.setImageBitmap(bitmap);
            // Resized to 53 scaled units with a 10-unit top margin, the same box the setup button
            // uses, so a custom bitmap is centered like the setup image.
            menuButton.getLayoutParams().width= DisplayScaler.scaleValue(42+11);
            menuButton.getLayoutParams().height= DisplayScaler.scaleValue(42+11);
            ((RelativeLayout.LayoutParams) menuButton.getLayoutParams()).topMargin=DisplayScaler.scaleValue(10);
            menuButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            menuButton.setPadding(0, 0, 0, 0);
            menuButton.setBackground(null);
        } else if ("pageindicator.visible".equals(property)) {
            // The flag changes only when the indicator layout exists.
            if (pageIndicatorLayout != null) {
                if ("true".equals(value)) indicatorVisible = true;
                else if ("false".equals(value)) indicatorVisible = false;
            }
            // Before setupPager has run there is no pager; the stored flag is applied when the
            // indicators are first built.
            if (viewPager == null) return;
            updatePageIndicators(viewPager.getCurrentItem());
        } else if ("pageindicator.on.color".equals(property)) {
            if (pageIndicatorLayout == null) return;
            // An unparsable color is logged and the previous color stays in effect.
            try {
                selectedIndicatorColor = Color.parseColor(value);
            } catch (Exception ex) {
                Log.logError("Illegal color definition in pageindicator.color.on (" + value + ")", LogCategory.CONFIGURATION);
            }
            if (viewPager == null) return;
            updatePageIndicators(viewPager.getCurrentItem());

        } else if ("pageindicator.off.color".equals(property)) {
            if (pageIndicatorLayout == null) return;
            try {
                indicatorColor = Color.parseColor(value);
            } catch (Exception ex) {
                Log.logError("Illegal color definition in pageindicator.color.off (" + value + ")", LogCategory.CONFIGURATION);
            }
            if (viewPager == null) return;
            updatePageIndicators(viewPager.getCurrentItem());

        } else if ("navigation.visible".equals(property)) {
            if ("false".equals(value)) {
                // Immersive sticky mode lets a swipe reveal the bar for a while, after which it
                // hides again.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                navigationHidden =true;
            } else if ("true".equals(value)) {
                // This clears the hide flag, and the other system UI flags are left as they
                // are.
                getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
                navigationHidden = false;
            }
        } else if ("navigation.color".equals(property)) {
            String msg = null;
            // Navigation bar colors need Lollipop or later; older systems and bad color strings
            // both end in a single logged error.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    int color = Color.parseColor(value);
                    getWindow().setNavigationBarColor(color);
                    // The decor view gets the same color, so areas behind the bar match it.
                    getWindow().getDecorView().setBackgroundColor(color);
                } catch (Exception ex) {
                    msg = "Illegal color definition in navigation.bgcolor(" + value + ")";
                }
            } else msg = "Setting navigation.bgcolor is not supported with this version of Android OS";
            if (msg != null)
                Log.logError(msg, LogCategory.CONFIGURATION);
        }
    }

    private void updateOrientation() {
        // A page authored wider than tall is locked to landscape; for example, a source of
        // 1280x800 gives landscape, while equal width and height fall to portrait because the test
        // is strict.
        setRequestedOrientation((pageManager.getBaseSize().getSourceWidth() > pageManager.getBaseSize().getSourceHeight())
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    private void updateContextWidth() {
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) contextLayout.getLayoutParams();
        // The drawer width is the icon size for the page's source width, converted to screen
        // pixels with the page's own scaling.
        params.width = getPageController().getBaseSize().scaleX(DisplayScaler.getIconSize(getPageController().getBaseSize().getSourceWidth()));
        contextLayout.setLayoutParams(params);
    }

    /**
     * Builds the pager and drawers on the UI thread. onCreate calls it directly when there are no
     * tabs, and the loader callback calls it otherwise. It also registers this activity as an
     * event listener and builds the main page's context fragment.
     */
    private void setupPager() {
        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.titlelayout);
        EventDispatcher.addListener(this);
        pageManager.loadContext();
        contextActive = pageManager.buildFragment(PageType.CONTEXT, contextLayout);
        pagerAdapter = new PageAdapter(getSupportFragmentManager());
        viewPager = (ControlledViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        RelativeLayout setupLayout = (RelativeLayout) findViewById(R.id.setuplayout);
        // Both drawers start at 320 scaled units; the context drawer is narrowed later by
        // updateContextWidth when a context is shown.
        setupLayout.getLayoutParams().width = DisplayScaler.scaleValue(320);
        RelativeLayout contextLayout = (RelativeLayout)findViewById(R.id.contextlayout);
        contextLayout.getLayoutParams().width = DisplayScaler.scaleValue(320);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        menuButton.setOnClickListener(new DebouncedClickListener() {

            @Override
            public void onSingleClick(View var1) {
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
            }
        });
        // Without a main-page context the left drawer stays closed and the menu button hidden
        // until a tab with its own context layer is selected.
        if (!contextActive) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
            menuButton.setVisibility(View.INVISIBLE);
        } else
            updateContextWidth();
        drawerLayout.setScrimColor(Color.parseColor("#40000000"));
        // Returning false makes the pager decline drag-and-drop events.
        viewPager.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent event) {
                return false;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Hides the previous tab's context layer and shows the new tab's layer, if it has
                // one.
                updatePageIndicators(position);
                if (activePageLayout != null) {
                    activePageLayout.setVisibility(View.GONE);
                    activePageLayout = null;
                }
                RelativeLayout layout = pageManager.getLayout(position);
                if (layout != null) {
                    layout.setVisibility(View.VISIBLE);
                    activePageLayout = layout;
                }
                // The drawer and menu button follow the selected tab only when the main page has
                // no context of its own.
                if (!contextActive) {
                    if (activePageLayout != null) {
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED, Gravity.START);
                        if (menuVisible)
                            menuButton.setVisibility(View.VISIBLE);
                        updateContextWidth();
                    } else {
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
                        menuButton.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Indicator placement needs the drawer's measured size, so it waits for the first layout
        // pass and removes the listener at once so that it runs only once.
        pageIndicatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                pageIndicatorLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Rect visibleRect = new Rect();
                if (drawerLayout != null)
                    drawerLayout.getDrawingRect(visibleRect);
                int width = visibleRect.width();
                int height = visibleRect.height();
                int nrOfTabs = pageManager.getTabFiles().length;
                // The strip is centered around the middle; for example, with width 1000, 3 tabs
                // and scale 1 the offset is 500 - 45 + 5 = 460, and strips of width 23 start at
                // 460, 486 and 512.
                int offset = width/2 - DisplayScaler.scaleValue(nrOfTabs * 15)+DisplayScaler.scaleValue(5);
                pageIndicators = new RelativeLayout[nrOfTabs];
                for (int i = 0; i < nrOfTabs; i++) {
                    RelativeLayout.LayoutParams indicatorlayoutParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(23), DisplayScaler.scaleValue(6));
                    // Strips sit 13 units above the bottom, and on large screens they also clear
                    // the 100-unit area used by the ad banner.
                    int top= isLargeScreen ? height - DisplayScaler.scaleValue(13)-(int) DisplayScaler.toScaledFloat(100) : height - DisplayScaler.scaleValue(13);
                    indicatorlayoutParams.setMargins(offset, top, 0, 0);
                    RelativeLayout newIndicator = new RelativeLayout(TabControlpageActivity.this);
                    newIndicator.setLayoutParams(indicatorlayoutParams);
                    newIndicator.setBackgroundColor(Color.LTGRAY);
                    pageIndicatorLayout.addView(newIndicator);
                    pageIndicators[i] = newIndicator;
                    offset += DisplayScaler.scaleValue(26);
                }
                // Applies the configured colors and visibility, which replace the light gray set
                // during creation.
                updatePageIndicators(viewPager.getCurrentItem());
                // If a tab context layer was already shown before this layout ran, the drawer and
                // menu button are enabled here as well.
                if (activePageLayout != null) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED, Gravity.START);
                    if (menuVisible)
                        menuButton.setVisibility(View.VISIBLE);
                    updateContextWidth();
                }
            }
        });
        // A page with exactly three tabs opens on the middle one.
        if (pageManager.getTabFiles() != null && pageManager.getTabFiles().length == 3) {
            viewPager.setCurrentItem(1);
            updatePageIndicators(1);
        }
        MacroRecorder.getInstance().showStopButton(this);
        SetupDrawer setupDrawer = new SetupDrawer(this, drawerLayout, setupLayout);
    }

    private void addLoadingView() {
        // Covers the screen with the page group's background and a "Loading ..." label until
        // onPagesReady hides this top layer.
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.topLayer);
         headerConfig = pageManager.getGroup(PageType.PAGE);
        headerConfig.applyToLayout(layout);
        String bgColor = headerConfig.getBgColor();
        Integer bgC   = null;
        if (StringUtils.isNotEmpty(bgColor))
            bgC = Color.parseColor(bgColor);
        int width = DisplayScaler.getScreenWidth();
        int height = DisplayScaler.getScreenHeight();
        int labelColor = Color.BLACK;

        // Use a white label on dark backgrounds
        if (bgC != null && bgC!=0) {
            // Channel sum as brightness on a 0 to 765 scale; for example, rgb(40, 40, 40) sums to
            // 120, which is at most 150, so the label turns white.
            if (Color.blue(bgC) + Color.red(bgC) + Color.green(bgC) <= 150) {
                labelColor = Color.WHITE;
            }
        }
        TextView textView = new TextView(layout.getContext());
        textView.setText("Loading ...");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(30));
        if (labelColor != 0) textView.setTextColor(labelColor);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centers the label in the screen height below the 70-unit title, then lifts it by 40
        // units.
        params.topMargin = (DisplayScaler.getScreenHeight() - DisplayScaler.scaleValue(50 + 20)) / 2 - DisplayScaler.scaleValue(40);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textView.setLayoutParams(params);
        layout.addView(textView);
    }

    /**
     * Final startup step. On an ipac page without an active trial, this opens the license
     * screen and finishes this activity, but the rest of the method still runs.
     */
    private void onPagesReady() {
        boolean device = pageManager.isIpacPage();
        if (device) {
            if (!TrialManager.isTrialActive()) {
                Intent intent = new Intent(getApplicationContext(), PackageLicenseActivity.class);
                startActivityForResult(intent, 0);
                finish();
            }
        }
        pageManager.notifyPageStart();
        // The UI changes are queued to the UI thread because onPagesReady can be reached from
        // loader callbacks.
        ThreadPool.executeOnUiThread(new TaskBase() {

            @Override
            public void execute() {
                // The activity may have been destroyed in the meantime; pageManager is then null.
                if (pageManager == null) return;
                    if (pageManager.getTabFiles().length > 0) {
                        // With tabs, the containers' backgrounds are cleared so that the
                        // backgrounds applied by each tab fragment show through.
                        pageContainer.setBackground(null);
                        pageIndicatorLayout.setBackground(null);
                    }
                    RelativeLayout relativeLayoutLoading = (RelativeLayout) findViewById(R.id.topLayer);
                relativeLayoutLoading.setVisibility(View.INVISIBLE);
                int activityStackSize = DialogActivity.getStackSize();
                // The privacy dialog opens only when no DialogActivity is stacked, privacy is not
                // yet accepted, and this page is not about to be restarted for a refresh.
                if (activityStackSize == 0) {
                    boolean privacyApplied = IRControlApplication.getInstance().isPrivacyAccepted();
                    if (!privacyApplied) {
                        if (!SetupDataManager.isMarkedForRefresh(controlFile)) {
                            PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(true) {
                                @Override
                                public void onDeclined() {
                                    super.onDeclined();
                                    // Declining the policy shuts down the application.
                                    MainActivity.shutDown();
                                }
                            };
                            dialog.show();
                        }
                    }
                }
            }
        });
    }


    private void restartPage() {
        // Starts a new instance of this class with the same control file, then finishes this one,
        // so the page is rebuilt from its file.
        Intent intent = new Intent(getApplicationContext(), getClass());
        Bundle b = new Bundle();
        b.putSerializable("ControlFile", controlFile);
        intent.putExtras(b);
        startActivityForResult(intent, 0);
        finish();
    }

    /**
     * Gives each tab that has a context fragment a hidden layer inside contextLayout and registers
     * it by position; tabs without one get no layer, so getLayout returns null for them and the
     * drawer stays locked on those tabs.
     */
    private void initContextLayers() {
        for (int i=0; i<pageManager.getTabFiles().length; i++) {
            final PageController controller = pageManager.getSubPage(i);
            if (controller != null) {
                controller.loadContext();
                if (controller.hasFragment(PageType.CONTEXT)) {
                    RelativeLayout layout = (RelativeLayout) findViewById(R.id.contextlayout);
                    RelativeLayout rl = new RelativeLayout(TabControlpageActivity.this);
                    rl.setVisibility(View.INVISIBLE);
                    layout.addView(rl);
                    pageManager.putLayout(i, rl);
                    controller.buildFragment(PageType.CONTEXT, rl);
                }
            }
        }
    }


    @Override
    public PageController getPageController() {
        return pageManager;
    }

    @Override
    public void setClickListener(View.OnClickListener listener) {
        // A non-null listener takes over the back button, except when the drawer is open.
        this.backClickListener = listener;
    }

    @Override
    public void onEvent(Event event) {
        // Events arriving after onDestroy are dropped, since pageManager is null then.
        if (pageManager != null)
            pageManager.onEvent(event);
    }

    /**
     * Callable from any thread; off the main thread, the change is queued onto the UI thread.
     */
    public void applySetting(final String property, final String value) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
            applySettingNow(property, value);
        else ThreadPool.executeOnUiThread(new TaskBase() {
            @Override
            public void execute() {
                applySettingNow(property, value);
            }
        });
    }


    @Override
    public synchronized boolean tryLock(String owner) {
        if (gestureLockOwner != null && !gestureLockOwner.equals(owner)) return false;
        gestureLockOwner = owner;
        if (contextActive || activePageLayout != null) {
            Log.logDebug("Lock Gesture Control. Locking Component: " + owner, LogCategory.UI);
            if (drawerLayout.isDrawerOpen(Gravity.LEFT))
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.LEFT);
        }
        if (viewPager != null) viewPager.setBlocked(true);
        return true;
    }

    @Override
    public View getRootView() {
        // Falls back to the top-level controller when the current tab's controller is not
        // registered yet, for example before its fragment view exists.
        int position = viewPager.getCurrentItem();
        PageController controller = pageManager.getSubPage(position);
        if (controller == null) controller = pageManager;
        return controller.getRootView();
    }

    @Override
    public synchronized void unlock(String owner) {
        if (gestureLockOwner != null && gestureLockOwner.equals(owner)) {
            if (contextActive || activePageLayout != null) {
                Log.logDebug("Unlock Gesture Control. Locking Component: " + owner, LogCategory.UI);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
            }
            if (viewPager != null) viewPager.setBlocked(false);
            gestureLockOwner = null;
        }
    }

    /**
     * Fragments use this to report progress, and onResume reads it to reach the ViewLinkWidgets of
     * each page.
     */
    public ProgressTask getStartupLoader() {
        return startupLoader;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        drawerLayout.isDrawerOpen(Gravity.START);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (layout.isDrawerOpen(Gravity.START)) {
            layout.closeDrawer(Gravity.START);
        } else {
            if (backClickListener != null)
                backClickListener.onClick(null);
            else {
                if (MainActivity.getActivities().length==1) return;
                if (!pageManager.isLocked())
                    super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_controlpage);
        gridLayout = (RelativeLayout) findViewById(R.id.gridlayout);
        pageIndicatorLayout = (RelativeLayout) findViewById(R.id.pageindicator);
        contextLayout = (RelativeLayout) findViewById(R.id.contextlayout);

        // The soft keyboard overlays the page instead of resizing it, which would change the
        // scaled layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        IRControlApplication.getInstance().showInterstitialAd();
        startupLoader = new ProgressTask();
        // The intent must carry extras with "ControlFile"; restartPage supplies them.
        controlFile = (String) getIntent().getExtras().getString("ControlFile");
        Boolean setupActive = getIntent().getExtras().getBoolean("MainActivity");
        Log.logDebug("Start Page " + controlFile, LogCategory.CORE);
        isLargeScreen = IRControlApplication.getInstance().getTroubleLevel() >=4;
        DisplayScaler.measure(this, isLargeScreen);
        int maxSize = Math.max(DisplayScaler.getScreenWidth(), DisplayScaler.getScreenHeight());
        // On the executor variant, displays whose larger side is under 1024 pixels get their scale
        // recomputed.
        if (maxSize < 1024 && IRControlApplication.getVariant() == IRControlApplication.VARIANT_EXECUTOR) DisplayScaler.updateScale();
        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.titlelayout);
        final RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
        // The title bar is 70 scaled units high, the same height addLoadingView reserves.
        titleLayoutParams.height = DisplayScaler.scaleValue(50 + 20);
        RelativeLayout.LayoutParams mainContentLayoutParams = (RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.maincontent)).getLayoutParams();
        final RelativeLayout finalTitleLayout = titleLayout;
        setupButton = new ShiftImageButton(finalTitleLayout.getContext());
        setupButton.setImageResource(R.drawable.setup2);
        RelativeLayout.LayoutParams setupButtonParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(42+11), DisplayScaler.scaleValue(42+11));
        setupButtonParams.setMargins(0, DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(20), 10);
        setupButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        setupButton.setLayoutParams(setupButtonParams);
        finalTitleLayout.addView(setupButton);

        setupButton.setOnClickListener(new DebouncedClickListener() {

            @Override
            public void onSingleClick(View var1) {
                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                } else {
                    drawerLayout.openDrawer(Gravity.END);
                }
            }
        });
        // Only flings act: the coordinates are those of the release point relative to the setup
        // button, so a release more than 80 units left of the button and within 50 units
        // vertically restarts the page. For example, at scale 1 a release at (-120, 10) restarts,
        // and one at (-60, 10) does not.
        gestureListener = new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e2.getAction() == MotionEvent.ACTION_UP) {
                    float dx = e2.getX();
                    float dy = e2.getY();
                    if (0.0F - dx > DisplayScaler.scaleValue(80) && Math.abs(dy) < DisplayScaler.scaleValue(50)) {
                        Log.logInfo("Restart Page " + pageManager.getPageName() + " manually", LogCategory.APPLICATION);
                        restartPage();
                    }
                }
                return false;
            }
        };
        if (gestureListener != null)
            gestureDetector = new GestureDetector(setupButton.getContext(), gestureListener);
        // The detector's result is returned, which is false for a press because onDown returns
        // false, so the button's own click handling still runs.
        setupButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });
        menuButton = new ShiftImageButton(finalTitleLayout.getContext());
        menuButton.setImageResource(R.drawable.menu);
        // The default menu image uses a 35-unit box; a custom bitmap enlarges it to 53 units.
        RelativeLayout.LayoutParams menuButtonParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(35), DisplayScaler.scaleValue(35));
        menuButtonParams.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(16), 0, 10);
        menuButton.setLayoutParams(menuButtonParams);
        finalTitleLayout.addView(menuButton);
        if (!menuVisible) menuButton.setVisibility(View.INVISIBLE);

        // Consumes every touch on the context drawer so it does not pass through to the pager
        // underneath.
        contextLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        pageManager = new PageController(controlFile);
        pageManager = new PageController(controlFile);
        // This 100 is taken back by the decrement at the end of onCreate, after the header and
        // main page are built.
        startupLoader.increment(100);
        pageManager.getBaseSize();

        pageManager.setLoader(startupLoader);
        // First stage. When no tabs exist, it finishes the page directly. Otherwise it installs
        // the second-stage callback, adds 100 per tab and runs setupPager.
        startupLoader.setListener(new ProgressTask.Callback() {
            @Override
            public void onFinished() {
                startupLoader.removeListener(this);
                if (pageManager == null) return;
                if (pageManager.getTabFiles().length > 0) {
                    // We need to wait until all layouts are rendered correctly
                    startupLoader.setListener(new ProgressTask.Callback() {
                        @Override
                        public void onFinished() {
                            startupLoader.removeListener(this);
                            // Tab context layers are needed only when the main page has no context
                            // of its own; the current tab's layer is shown at once.
                            if (!contextActive) {
                                initContextLayers();
                                int currentPosition = viewPager.getCurrentItem();
                                RelativeLayout layout = pageManager.getLayout(currentPosition);
                                if (layout != null) {
                                    if (menuVisible)
                                        layout.setVisibility(View.VISIBLE);
                                    activePageLayout = layout;
                                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED, Gravity.START);
                                    if (menuVisible)
                                        menuButton.setVisibility(View.VISIBLE);
                                    updateContextWidth();
                                }
                            }
                            onPagesReady();
                        }
                    });
                    // For example, 3 tabs add 300, and each fragment's onCreateView removes 100.
                    startupLoader.increment(100 * pageManager.getTabFiles().length);
                    ThreadPool.executeOnUiThread(new TaskBase() {
                        @Override
                        public void execute() {
                            setupPager();
                        }
                    });
                } else {
                    // With no tabs, the main page's context, if it has one, goes into the drawer
                    // here when setupPager did not build it.
                    if (!contextActive && pageManager.hasFragment(PageType.CONTEXT)) {
                        contextActive = pageManager.buildFragment(PageType.CONTEXT, contextLayout);
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
                        // The visibility change is queued to the UI thread.
                        if (menuButton != null && menuVisible)
                            ThreadPool.executeOnUiThread(new TaskBase() {
                                @Override
                                public void execute() {
                                    menuButton.setVisibility(View.VISIBLE);
                                }
                            });
                        updateContextWidth();
                    }
                    onPagesReady();
                }
            }
        });

        // Orientation comes from the page's source size, so it is requested before building.
        updateOrientation();
        pageManager.loadProxy();
        pageManager.buildFragment(PageType.HEADER, titleLayout);
        addLoadingView();
        // On large screens the page goes into a screen-sized, offset container, the indicator
        // layout takes the header's background, and a leaderboard ad is anchored at the bottom
        // center.
        if (isLargeScreen) {
            pageContainer = new RelativeLayout(TabControlpageActivity.this);
            RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(DisplayScaler.getScreenWidth(), DisplayScaler.getScreenHeight());
            containerLayoutParams.setMargins(DisplayScaler.getOffsetX(), 0, 0, (int) DisplayScaler.toScaledFloat(100));
            pageContainer.setLayoutParams(containerLayoutParams);
            String bgColor =  headerConfig.getBgColor();
            if (StringUtils.isNotEmpty(bgColor))
                pageIndicatorLayout.setBackgroundColor(Color.parseColor(bgColor));
            pageIndicatorLayout.addView(pageContainer);
            // Ad banner below the page
            RelativeLayout adBox = new RelativeLayout(TabControlpageActivity.this);
            RelativeLayout.LayoutParams adBoxLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            adBoxLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM );
            adBoxLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);

            adBox.setLayoutParams(adBoxLayout);

            final AdView adView = new AdView(gridLayout.getContext());
            adView.setAdSize(AdSize.LEADERBOARD);
            String adUnitId = IRControlApplication.getInstance().getAdUnitId(IRControlApplication.AD_UNIT_ID_7);
            adView.setAdUnitId(adUnitId);
            adBox.addView(adView);
            RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            adView.setLayoutParams(adViewParams);
            AdRequest req = new AdRequest.Builder().build();
            adView.loadAd(req);
            pageIndicatorLayout.addView(adBox);
        } else pageContainer = pageIndicatorLayout;
        // Builds the main page group into the container and loads the tab list that the adapter,
        // indicators and loader counts use.
        pageManager.buildGroup(pageManager.getBaseSize(), pageContainer, PageType.PAGE);
        pageManager.loadTabs();
        mainPageConfig = pageManager.getGroup(PageType.PAGE);

        Log.logDebug("Process Main Fragment Configuration",LogCategory.RENDERING);

        mainPageConfig.applyToLayout(pageIndicatorLayout);
        // A hidden setup button is made invisible and its custom bitmap is skipped.
        if (mainPageConfig.isSetupButtonVisible()) {
            if (!StringUtils.isEmpty(mainPageConfig.getSetupButton())) {
                Bitmap bitmap = ImageCache.loadBitmap(mainPageConfig.getSetupButton());
                setupButton.setImageBitmap(bitmap);
                setupButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                setupButton.setPadding(0, 0, 0, 0);
                setupButton.setBackground(null);
            }
        } else
            setupButton.setVisibility(View.INVISIBLE);
        if (mainPageConfig.isMenuButtonVisible()) {
            if (!StringUtils.isEmpty(mainPageConfig.getMenuButton())) {
                Bitmap bitmap = ImageCache.loadBitmap(mainPageConfig.getMenuButton());
                menuButton.getLayoutParams().width= DisplayScaler.scaleValue(42+11);
                menuButton.setImageBitmap(bitmap);
                menuButton.getLayoutParams().width= DisplayScaler.scaleValue(42+11);
                menuButton.getLayoutParams().height= DisplayScaler.scaleValue(42+11);
                ((RelativeLayout.LayoutParams) menuButton.getLayoutParams()).topMargin=DisplayScaler.scaleValue(10);
                menuButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                menuButton.setPadding(0, 0, 0, 0);
                menuButton.setBackground(null);
            }
        } else {
            menuVisible = false;
            menuButton.setVisibility(View.INVISIBLE);
        }

        // The status bar color needs the translucent flag cleared and system bar backgrounds
        // enabled; the color itself is set only on Lollipop or later.
        if (!StringUtils.isEmpty(mainPageConfig.getStatusBarColor())) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                window.setStatusBarColor(Color.parseColor(mainPageConfig.getStatusBarColor()));
        }
        // These values are stored only; the indicators pick them up when they are built.
        if (!mainPageConfig.isPageIndicatorVisible())
            indicatorVisible = false;
        else {
            if (!StringUtils.isEmpty(mainPageConfig.getPageIndicatorOnColor()))
                selectedIndicatorColor = Color.parseColor(mainPageConfig.getPageIndicatorOnColor());
            if (!StringUtils.isEmpty(mainPageConfig.getPageIndicatorOffColor()))
                indicatorColor = Color.parseColor(mainPageConfig.getPageIndicatorOffColor());
        }
        // Unlike the path through applySettingNow, a navigation color is applied here only when
        // the bar is visible.
        if (!mainPageConfig.isNavigationVisible())  {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            navigationHidden = true;
        } else {
            if (!StringUtils.isEmpty(mainPageConfig.getNavigationColor())) {
                String msg = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        int color = Color.parseColor(mainPageConfig.getNavigationColor());
                        getWindow().setNavigationBarColor(color);
                        getWindow().getDecorView().setBackgroundColor(color);
                    } catch (Exception ex) {
                        msg = "Illegal color definition in navigation.bgcolor(" + mainPageConfig.getNavigationColor() + ")";
                    }
                } else msg = "Setting navigation.bgcolor is not supported with this version of Android OS";
                if (msg != null)
                    Log.logError(msg, LogCategory.CONFIGURATION);
            }
        }
        // Keeps both buttons above any views the header fragment added to the title layout.
        setupButton.bringToFront();
        menuButton.bringToFront();
        // Without tabs, the loader callback does not run setupPager, so it is done here.
        if (pageManager.getTabFiles().length == 0) setupPager();
        startupLoader.decrement(100);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pageManager.notifyPageStop();
        pageIndicatorLayout.removeAllViews();
        pageContainer.removeAllViews();
        contextLayout.removeAllViews();
        activePageLayout = null;
        if (viewPager != null) {
            viewPager.removeAllViews();
            viewPager.setOnDragListener(null);
            viewPager.clearOnPageChangeListeners();
            viewPager =null;
        }
        if (drawerLayout !=null) {
            drawerLayout.removeAllViews();
            drawerLayout.removeDrawerListener(drawerToggle);
            drawerLayout = null;
        }
        pagerAdapter =null;
        EventDispatcher.removeListener(this);
        pageManager.destroy();
        pageManager = null;
        IRControlApplication.getInstance().showInterstitialAd();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent ev) {
        return super.onGenericMotionEvent(ev);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the page shows no transition animation.
        this.overridePendingTransition(0,0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A page with the "EMPTY" control file skips the refresh and restart handling.
        if ("EMPTY".equals(controlFile)) return;
        EventDispatcher.enable();
        DisplayScaler.measure(this, isLargeScreen);
        pageManager.getBaseSize();
        MacroRecorder.getInstance().showStopButton(this);
        // Reloads the ViewLinkWidgets of every open tab page whose linked view is marked for
        // refresh; this activity is skipped when it is itself marked, because it restarts below.
        for (final Activity activity : IRControlApplication.getActivities()) {
            if (!activity.equals(this) || !SetupDataManager.isMarkedForRefresh(controlFile))
                if (activity instanceof TabControlpageActivity) {
                    TabControlpageActivity tabControlpageActivity = (TabControlpageActivity) activity;

                    for (ViewLinkWidget widget : tabControlpageActivity.getStartupLoader().getWidgets()) {
                        if (widget != null)
                            if (SetupDataManager.isMarkedForRefresh(widget.getViewName()))
                                widget.reloadView();
                    }
                }
        }
        SetupDataManager.refreshMarkedPages();
        // A page marked for refresh is unmarked and rebuilt by restarting.
        if (SetupDataManager.isMarkedForRefresh(controlFile)) {
            SetupDataManager.unmarkRefresh(controlFile);
            restartPage();
        }
        // A pages-changed flag becomes a "pagesrefreshed" system event for the page, and the flag
        // is then reset.
        if (SetupDataManager.getInstance().isPagesChanged()) {
            pageManager.onEvent(new Event("system", "pagesrefreshed", null));
            SetupDataManager.getInstance().resetPagesChanged();
        }
        // The system can show the navigation bar while the activity is paused, so the hiding flags
        // are set again here.
        if (navigationHidden) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
