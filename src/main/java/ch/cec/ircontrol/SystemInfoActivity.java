/*
 * Shows a tabbed system-information screen with four views: known gateways with their
 * reachability, device memory, display and Wi-Fi figures, the power log, and the thread-pool
 * threads. onCreate sizes the header and tab buttons from DisplayScaler, sets the landscape and
 * compact layout flags, wires each tab to onTabSelected and opens the gateways view. onTabSelected
 * empties contentLayout, records the chosen tab in buttonSet, which survives recreation through
 * the saved instance state, and builds the matching view. Slow work runs in ThreadPool.execute
 * tasks, which return view updates through ThreadPool.executeOnUiThread. gatewayStates is the
 * state those tasks share with the gateway row builder, and the log tab holds LogWriter until
 * another tab is chosen or the activity is destroyed.
 */
package ch.cec.ircontrol;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.IconView;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.LogFilter;
import ch.cec.ircontrol.log.LogWriter;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.log.PowerLogAdapter;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.net.ServiceInfo2;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.MessageDialog;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.YesNoDialog;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.LogEntryDialog;
import ch.cec.ircontrol.setup.dialogs.LogSettingsPage;
import ch.cec.ircontrol.util.CancellableTask;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity showing system information: gateways, device info, log and threads.
 */
public class SystemInfoActivity extends AppCompatActivity implements ControlHost, EventListener {

    // Written by one pool task per gateway and read on the UI thread, so access is synchronized.
    Map<String, Boolean> gatewayStates = Collections.synchronizedMap(new HashMap<String, Boolean>());

    /**
     * Rebuilt by every showGateways call; refreshGatewayList fills it, and refreshStates and the
     * restart dialog call notifyDataSetChanged on whichever adapter this field holds when their UI
     * task runs.
     */
    SelectableArrayAdapter<Gateway> gatewayAdapter;
    /**
     * Rebuilt by every showThreads call from a one-time snapshot of the pool's threads; it is not
     * refreshed while the tab stays open.
     */
    private SelectableArrayAdapter<Thread> threadAdapter;

    /**
     * Content area below the tab buttons; every tab clears it and then fills it again.
     */
    private RelativeLayout contentLayout;

    /**
     * The four tabs are also held in buttons, so deselectOthers can uncheck all but the active
     * one.
     */
    private ToggleButton infoButton;
    private ToggleButton logButton;
    private ToggleButton gatewaysButton;
    private ToggleButton threadsButton;

    /**
     * Created by showLog and enabled only while a log row is selected, because its click handler
     * opens the selected record.
     */
    private IconView infoIcon;
    private IconView setupIcon;
    /**
     * Adapter behind the log list; category and level filters from the settings page and from the
     * stored filter are applied to it.
     */
    private PowerLogAdapter logFilter;
    /**
     * Active tab code: 1 gateways, 2 device info, 3 log, 4 threads. It stays 0 after onCreate,
     * because the start-up gateways view is built directly, so a restore with 0 or 1 keeps the
     * gateways tab.
     */
    private int buttonSet = 0;
    /**
     * Chooses the row layout: when true, gateway rows are 100 instead of 65 high and the network
     * name and extra information move to a third line instead of a column at x 800.
     */
    private boolean landscape = false;
    /**
     * Set for small screens: smaller tab buttons, no port column and narrower thread columns.
     */
    private boolean compact = false;
    /**
     * Tab buttons in the order gateways, info, log, threads; deselectOthers walks this array.
     */
    private ToggleButton[] buttons;

    /**
     * Provides tab selection handling.
     *
     * @param activeButton
     *          the button which is currently active
     */
    private void onTabSelected(View activeButton) {
        // A ToggleButton flips its own checked state before this handler runs, so a checked button
        // here is a newly chosen tab and an unchecked one is the active tab tapped again.
        ToggleButton button = (ToggleButton) activeButton;
        if (button.isChecked()) {
            deselectOthers(button);
            // Each show method adds its views to an empty layout, so the old tab's views must go
            // first.
            contentLayout.removeAllViews();
            if (button.equals(logButton)) {
                // buttonSet is set before showLog, since a delayed retry inside showLog only
                // builds the log when buttonSet is still 3.
                buttonSet = 3;
                showLog(contentLayout);
            } else {
                // Leaving the log tab gives up the LogWriter hold that showLog took.
                LogWriter.release(this);
            }
            if (button.equals(gatewaysButton)) {
                buttonSet = 1;
                showGateways(contentLayout);
            }
            if (button.equals(infoButton)) {
                buttonSet = 2;
                showDeviceInfo(contentLayout);
            }
            if (button.equals(threadsButton)) {
                buttonSet = 4;
                showThreads(contentLayout);
            }
        } else {
            // Tapping the active tab unchecked it; checking it again keeps exactly one tab
            // selected and leaves its content as it is.
            button.setChecked(true);
        }
    }

    /**
     * Displays the system log.
     *
     * @param contentLayout
     *          the content layout to fill
     */
    private void showLog(RelativeLayout contentLayout) {
        // In this debug mode the number of stored entries is logged each time the log tab opens.
        if (IRControlApplication.isFrogMode()) {
            Log.logDebug("Number of Log Entries: " + LogWriter.getEntryCount(), LogCategory.CORE);
        }
        // acquire takes LogWriter for this activity; when that fails, the log view is built later
        // by a pool task instead.
        if (!LogWriter.acquire(this)) {
            // The retries wait on a pool thread, so the screen stays responsive meanwhile.
            ThreadPool.execute(new TaskBase() {
                @Override
                public void execute() {
                    boolean acquired = false;
                    // When the first acquire fails, this retries up to 10 more times with a 500 ms
                    // pause before each try, so it waits for about 5 seconds in total before giving
                    // up.
                    for (int pause = 0; pause < 10; pause++) {
                        ThreadPool.sleepMillis(500L);
                        if (LogWriter.acquire(SystemInfoActivity.this)) {
                            acquired = true;
                            break;
                        }
                    }
                    if (!acquired) {
                        // The locked message is handed to ThreadPool.executeOnUiThread, the same route this class
                        // uses elsewhere to get dialog and adapter work back from pool threads.
                        ThreadPool.executeOnUiThread(new TaskBase() {
                            @Override
                            public void execute() {
                                // The dialog is built inside the UI task, since showLog's retries
                                // run on a pool thread.
                                MessageDialog dlg = new MessageDialog(SystemInfoActivity.this,
                                        "PowerLog Database locked, access not possible.",
                                        DisplayScaler.scaleValue(420), DisplayScaler.scaleValue(240),
                                        DisplayScaler.scaleValue(430), DisplayScaler.scaleValue(250));
                                dlg.showDialog();
                            }
                        });
                    } else {
                        // Once the log writer is held, the log is shown if the Log tab is still
                        // the active one on a live screen; showLog acquires it again for itself.
                        ThreadPool.executeOnUiThread(new TaskBase() {
                            @Override
                            public void execute() {
                                LogWriter.release(SystemInfoActivity.this);
                                if (buttonSet == 3 && !isDestroyed()) {
                                    showLog(contentLayout);
                                }
                            }
                        });
                    }
                }
            }, "PowerLog Acquire");
            // Returning here leaves contentLayout empty until the log writer is held, because
            // onTabSelected has already removed the old views; if it never is, the Log tab stays
            // checked but shows nothing except the message dialog.
            return;
        }
        // The anonymous panel enables infoIcon as soon as a row is selected and disables it when
        // the selection becomes null; infoIcon is assigned below, before any selection can happen.
        final SelectionPanel panel = new SelectionPanel("Log") {
            @Override
            public void onItemSelected(Object item) {
                super.onItemSelected(item);
                infoIcon.setEnabled(item != null);
            }
        };
        // A new adapter is linked to the panel on each showLog call, so filters from a previous
        // visit to the tab do not carry over to the adapter.
        logFilter = new PowerLogAdapter();
        logFilter.setSelection(panel);
        panel.build(contentLayout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        panel.hideButtons();
        panel.setAdapter(logFilter);
        // Three 40 by 40 icons sit along the panel's right edge with right margins of 135, 69 and
        // 3 scaled units: info, then setup, then clear, 66 units apart.
        infoIcon = new IconView(panel.getContainer().getContext());
        infoIcon.setBackgroundResource(R.drawable.information_icon);
        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
        parms.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(135), 0);
        parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        infoIcon.setLayoutParams(parms);
        // Starts disabled because no row is selected yet.
        infoIcon.setEnabled(false);
        panel.getContainer().addView(infoIcon);
        infoIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View view) {
                // getRecordIndex turns the selected list position into the record index that
                // LogEntryDialog opens.
                new LogEntryDialog(logFilter.getRecordIndex(panel.getSelectedPosition())).show(SystemInfoActivity.this);
            }
        });
        setupIcon = new IconView(panel.getContainer().getContext());
        setupIcon.setBackgroundResource(R.drawable.setup2);
        RelativeLayout.LayoutParams parms2 = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
        parms2.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(69), 0);
        parms2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        setupIcon.setLayoutParams(parms2);
        panel.getContainer().addView(setupIcon);
        setupIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View view) {
                // The settings page reports chosen categories and levels through applyFilters; the
                // same LogFilter goes to the list adapter and to LogWriter so both use one filter.
                new LogSettingsPage() {
                    @Override
                    public void applyFilters(LogCategory[] cats, Integer[] levels) {
                        super.applyFilters(cats, levels);
                        // A null category array means no filtering: both adapter and writer get
                        // their filter removed.
                        if (cats != null) {
                            LogFilter filter = new LogFilter(cats, levels);
                            logFilter.applyFilter(filter);
                            LogWriter.setFilter(filter);
                        } else {
                            // The casts pick which applyFilter and setFilter overload receives the
                            // null.
                            logFilter.applyFilter((PowerLogAdapter.RecordFilter) null);
                            LogWriter.setFilter((LogFilter) null);
                        }
                    }
                }.show(SystemInfoActivity.this);
            }
        });
        IconView clearIcon = new IconView(panel.getContainer().getContext());
        clearIcon.setBackgroundResource(R.drawable.delete);
        RelativeLayout.LayoutParams parms3 = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
        parms3.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(3), 0);
        parms3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        clearIcon.setLayoutParams(parms3);
        panel.getContainer().addView(clearIcon);
        clearIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View view) {
                // The adapter is reset after the log is cleared so the list shows the now empty
                // log.
                LogWriter.clearLog();
                logFilter.reset();
            }
        });
        // When loadFilter returns true, the loaded filter is applied with a progress dialog shown
        // meanwhile.
        final LogFilter initialFilter = new LogFilter();
        if (initialFilter.loadFilter()) {
            // The dialog's OK and Cancel buttons are hidden and only its progress indicator shows,
            // so it stays open until the pool task below closes it.
            final MessageDialog dialog = new MessageDialog(this, "Apply Filter",
                    DisplayScaler.scaleValue(450), DisplayScaler.scaleValue(240),
                    DisplayScaler.scaleValue(350), DisplayScaler.scaleValue(200));
            dialog.showDialog();
            dialog.getOkButton().setVisibility(View.INVISIBLE);
            dialog.getCancelButton().setVisibility(View.INVISIBLE);
            ((RelativeLayout.LayoutParams) dialog.getProgress().getLayoutParams()).rightMargin = DisplayScaler.scaleValue(3);
            dialog.getProgress().setVisibility(View.VISIBLE);
            // don't delay UI thread, call on other thread and post back result
            ThreadPool.execute(new TaskBase() {
                @Override
                public void execute() {
                    ThreadPool.sleepMillis(500L);
                    // Applying the filter runs on the pool thread; the dialog is closed only after
                    // applyFilter returns.
                    logFilter.applyFilter(initialFilter);
                    // dialog.close runs through executeOnUiThread, the route used throughout this class for
                    // work that follows background tasks.
                    ThreadPool.executeOnUiThread(new TaskBase() {
                        @Override
                        public void execute() {
                            dialog.close();
                        }
                    });
                }
            }, "Initial Log Filter");
        }

    }

    /**
     * Deselects all buttons of the tab control which are not the
     * parameter button.
     *
     * @param button
     *          the button to skip
     */
    private void deselectOthers(ToggleButton button) {
        // deselect all other buttons
        for (ToggleButton aButton : buttons) {
            // Every button except the active one is unchecked, so with four tabs three are cleared
            // on each switch.
            if (!aButton.equals(button)) {
                aButton.setChecked(false);
            }
        }
    }

    /**
     * Display the device information.
     *
     * @param contentLayout
     *          the layout to fill
     */
    private void showDeviceInfo(RelativeLayout contentLayout) {
        // Only non-compact mode measures the display again here; in compact mode the figures below
        // come from the scale values set in onCreate.
        if (!compact) {
            DisplayScaler.measure(SystemInfoActivity.this);
        }
        // A ScrollView holds a single RelativeLayout child, and FormBuilder lays the label and
        // value pairs into that child so a long list can scroll.
        ScrollView scrollView = new ScrollView(contentLayout.getContext());
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentLayout.addView(scrollView);
        RelativeLayout container = new RelativeLayout(scrollView.getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.addView(container);
        // Three columns of 150, 200 and 10 scaled units: a caption, its value and a spacer.
        FormBuilder builder = new FormBuilder(container, 3);
        builder.setTopOffset(DisplayScaler.scaleValue(10));
        builder.setItemSize(DisplayScaler.scaleValue(20));
        builder.setColumnWidths(new int[] {DisplayScaler.scaleValue(150),DisplayScaler.scaleValue(200),DisplayScaler.scaleValue(10)});
        builder.setStartOffset(DisplayScaler.scaleValue(13));

        // totalMem and availMem are byte counts; the default-locale NumberFormat groups digits, so
        // 2147483648 shows as 2,147,483,648 in an English locale.
        ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        NumberFormat formatter = NumberFormat.getInstance();

        builder.setTopOffset(DisplayScaler.scaleValue(30));
        builder.addLabel("Total Memory");
        builder.addLabel(formatter.format(memInfo.totalMem));
        builder.newRow();
        builder.addLabel("Available Memory");
        builder.addLabel(formatter.format(memInfo.availMem));
        builder.newRow();
        // A newRow with no labels leaves a blank row between the memory, window, density and
        // display groups.
        builder.newRow();
        builder.addLabel("Base Window height");
        builder.addLabel(Integer.toString(DisplayScaler.getScreenHeight()));
        builder.newRow();
        builder.addLabel("Base Window width");
        builder.addLabel(Integer.toString(DisplayScaler.getScreenWidth()));
        builder.newRow();
        builder.addLabel("Header hight");
        // The header height shown is the scaled 70 that onCreate uses as the top margin of the
        // main content.
        builder.addLabel(Integer.toString(DisplayScaler.scaleValue(70)));
        builder.newRow();
        builder.newRow();
        // DisplayMetrics gives the real pixel size and density of the display, unlike the base
        // window values from DisplayScaler above.
        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        builder.addLabel("Screen DPI");
        builder.addLabel(Integer.toString(metrics.densityDpi));
        builder.newRow();
        builder.newRow();
        builder.addLabel("Display width");
        builder.addLabel(Integer.toString(metrics.widthPixels));
        builder.newRow();
        builder.addLabel("Display hight");
        builder.addLabel(Integer.toString(metrics.heightPixels));
        builder.newRow();
        builder.newRow();

        // The Wi-Fi manager comes from the application context; if it is missing, wifiInf stays
        // null and only the speed row is left out.
        WifiManager wifiMan = (WifiManager) IRControlApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = null;
        if (wifiMan != null) {
            wifiInf = wifiMan.getConnectionInfo();
        }
        builder.addLabel("SSID");
        // SSID, IP and MAC come from NetworkScanner rather than from wifiInf, so these three rows
        // appear even without connection info.
        builder.addLabel(NetworkScanner.getInstance().getWifiSsid());
        builder.newRow();
        builder.addLabel("IP");
        builder.addLabel(NetworkScanner.getInstance().getLocalIpAddress());
        builder.newRow();
        builder.addLabel("Mac");
        builder.addLabel(NetworkScanner.getInstance().getWlanMacAddress());
        builder.newRow();
        if (wifiInf != null) {
            builder.addLabel("Speed");
            // getLinkSpeed reports megabits per second, so 72 appears as "72 Mbps".
            builder.addLabel(Integer.toString(wifiInf.getLinkSpeed()) + " Mbps");
            builder.newRow();
        }
    }

    /**
     * Reloads network services and adds all gateways.
     */
    final void refreshGatewayList() {
        // Discovered network services and registered gateways are merged into one list.
        ArrayList<Gateway> all = new ArrayList<>();
        all.addAll(Arrays.asList(ServiceInfo2.getServices()));
        all.addAll(Arrays.asList(ControlRegistry.getInstance().getGateways()));
        // Different type names are ordered case-insensitively; equal type names fall back to the
        // gateway ID compared case-sensitively. Types "beta" and "Alpha" sort Alpha first; two
        // "IR" gateways with IDs "B2" and "A1" sort A1 first; "Lan" and "lan" differ as strings
        // but compare as equal.
        Collections.sort(all, new Comparator() {
            public int compareGateways(Gateway g1, Gateway g2) {
                String cmp1;
                String cmp2;
                if (g1.getTypeName().equals(g2.getTypeName())) {
                    cmp1 = g1.getGatewayId();
                    cmp2 = g2.getGatewayId();
                } else {
                    cmp1 = g1.getTypeName().toLowerCase();
                    cmp2 = g2.getTypeName().toLowerCase();
                }
                return cmp1.compareTo(cmp2);
            }

            @Override
            public int compare(Object item1, Object item2) {
                return compareGateways((Gateway) item1, (Gateway) item2);
            }
        });
        // addAll appends without clearing, so a reused adapter must be cleared first, as the
        // restart dialog does, or entries appear twice.
        gatewayAdapter.addAll(all);
    }

    /**
     * Displays the gateways known in the system.
     * This includes network gateways and discovered services.
     *
     * @param contentLayout
     *          the layout to fill
     */
    private void showGateways(RelativeLayout contentLayout) {
        // Anonymous subclass of SelectionPanel with an empty title.
        SelectionPanel panel = new SelectionPanel("") {};
        // createView builds each gateway row from scratch from the gateway at that position and
        // the current gatewayStates entry.
        gatewayAdapter = new SelectableArrayAdapter<Gateway>(this, R.layout.listitem) {
            @Override
            public View createView(final int position, ViewGroup parent) {
                final Gateway gw = getItem(position);
                RelativeLayout layout = new RelativeLayout(parent.getContext());
                int height = DisplayScaler.scaleValue(65);
                if (landscape) {
                    height = DisplayScaler.scaleValue(100);
                }
                layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
                // The bulb shows the last known state by gateway ID: null is gray, TRUE green and
                // FALSE red; refreshStates fills these values in.
                Boolean state = gatewayStates.get(gw.getGatewayId());
                ImageView image = new ImageView(layout.getContext());
                image.setBackgroundResource(state == null ? R.drawable.graybulp :
                        Boolean.TRUE.equals(state) ? R.drawable.greenbulp : R.drawable.redbulp);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(25), DisplayScaler.scaleValue(25));
                int pos1;
                int pos2;
                // The bulb sits lower in landscape rows (35 instead of 20) to match their greater
                // height of 100 instead of 65.
                if (landscape) {
                    pos1 = DisplayScaler.scaleValue(10);
                    pos2 = DisplayScaler.scaleValue(35);
                } else {
                    pos1 = DisplayScaler.scaleValue(10);
                    pos2 = DisplayScaler.scaleValue(20);
                }
                params.setMargins(pos1, pos2, 0, 0);

                image.setLayoutParams(params);
                layout.addView(image);
                // Type name goes on the first line and gateway ID on the second, both at x 50.
                TextView textView = new TextView(layout.getContext());
                textView.setText(gw.getTypeName());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                textView.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                parms.setMargins(DisplayScaler.scaleValue(50), DisplayScaler.scaleValue(6), 0, 0);
                textView.setLayoutParams(parms);
                layout.addView(textView);
                TextView textView2 = new TextView(layout.getContext());
                textView2.setText(gw.getGatewayId());
                textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                textView2.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams parms2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                parms2.setMargins(DisplayScaler.scaleValue(50), DisplayScaler.scaleValue(35), 0, 0);
                textView2.setLayoutParams(parms2);
                layout.addView(textView2);
                // Network gateways add IP and MAC at x 400 on lines one and two, and the port at x
                // 570 only outside compact mode and only when it is not 0.
                if (gw instanceof NetworkGateway) {
                    NetworkGateway networkGw = (NetworkGateway) gw;
                    TextView textView3 = new TextView(layout.getContext());
                    textView3.setText(networkGw.getIp());
                    textView3.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                    textView3.setTextColor(Color.BLACK);
                    RelativeLayout.LayoutParams parms3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    parms3.setMargins(DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(6), 0, 0);
                    textView3.setLayoutParams(parms3);
                    layout.addView(textView3);
                    if (!compact) {
                        TextView textView4 = new TextView(layout.getContext());
                        if (networkGw.getPort() != 0) {
                            textView4.setText(Integer.toString(networkGw.getPort()));
                            textView4.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                            textView4.setTextColor(Color.BLACK);
                            RelativeLayout.LayoutParams parms4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            parms4.setMargins(DisplayScaler.scaleValue(570), DisplayScaler.scaleValue(6), 0, 0);
                            textView4.setLayoutParams(parms4);
                            layout.addView(textView4);
                        }
                    }
                    TextView textView5 = new TextView(layout.getContext());
                    textView5.setText(networkGw.getMac());
                    textView5.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                    textView5.setTextColor(Color.BLACK);
                    RelativeLayout.LayoutParams parms5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    parms5.setMargins(DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(35), 0, 0);
                    textView5.setLayoutParams(parms5);
                    layout.addView(textView5);
                }
                // The network name goes on the third line at x 50 in landscape, otherwise in the
                // column at x 800 on line one.
                String networkName = gw.getNetworkName();
                if (networkName != null) {
                    TextView textView6 = new TextView(layout.getContext());
                    textView6.setText(networkName);
                    textView6.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                    textView6.setTextColor(Color.BLACK);
                    RelativeLayout.LayoutParams parms6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    if (landscape) {
                        parms6.setMargins(DisplayScaler.scaleValue(50), DisplayScaler.scaleValue(65), 0, 0);
                    } else {
                        parms6.setMargins(DisplayScaler.scaleValue(800), DisplayScaler.scaleValue(6), 0, 0);
                    }
                    textView6.setLayoutParams(parms6);
                    layout.addView(textView6);
                }
                String extra = gw.getExtraAddress();
                // The extra address is shown only when the gateway has no extra settings, because
                // then the warning icon and extra info use the same place.
                if (extra != null && !gw.hasExtraSettings()) {
                    TextView textView7 = new TextView(layout.getContext());
                    textView7.setText(extra);
                    textView7.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                    textView7.setTextColor(Color.BLACK);
                    textView7.setLines(1);
                    RelativeLayout.LayoutParams parms7 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    if (landscape) {
                        parms7.setMargins(DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(65), 0, 0);
                    } else {
                        parms7.setMargins(DisplayScaler.scaleValue(800), DisplayScaler.scaleValue(35), 0, 0);
                    }
                    textView7.setLayoutParams(parms7);
                    layout.addView(textView7);
                }
                if (gw.hasExtraSettings()) {
                    ImageView icon = new ImageView(layout.getContext());
                    icon.setBackgroundResource(R.drawable.warning);
                    RelativeLayout.LayoutParams parms8 = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(30), DisplayScaler.scaleValue(30));
                    int pos3;
                    int pos4;
                    if (landscape) {
                        pos3 = DisplayScaler.scaleValue(400);
                        // pos4 is kept unscaled here and scaled inside setMargins, while pos3 is
                        // scaled up front.
                        pos4 = 62;
                    } else {
                        pos3 = DisplayScaler.scaleValue(800);
                        pos4 = 32;
                    }
                    parms8.setMargins(pos3, DisplayScaler.scaleValue(pos4), 0, 0);
                    icon.setLayoutParams(parms8);
                    layout.addView(icon);
                    TextView textView8 = new TextView(layout.getContext());
                    textView8.setText(gw.getExtraInfo());
                    textView8.setTextColor(Color.BLACK);
                    textView8.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                    RelativeLayout.LayoutParams parms9 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    int pos5;
                    int pos6;
                    if (landscape) {
                        pos5 = DisplayScaler.scaleValue(440);
                        pos6 = DisplayScaler.scaleValue(65);
                    } else {
                        pos5 = DisplayScaler.scaleValue(840);
                        pos6 = DisplayScaler.scaleValue(30);
                    }
                    parms9.setMargins(pos5, pos6, 0, 0);
                    textView8.setLayoutParams(parms9);
                    layout.addView(textView8);
                }
                return layout;
            }
        };
        // Headers are added to the panel container at x 53, 403, 573 and 803, three units right of
        // the row columns at 50, 400, 570 and 800.
        panel.build(contentLayout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        panel.hideButtons();
        panel.setAdapter(gatewayAdapter);
        RelativeLayout container = panel.getContainer();
        TextView title1 = new TextView(container.getContext());
        // Landscape rows stack type, ID and info in the first column, so its header lists all
        // three.
        title1.setText(landscape ? "Type / ID / Info" : "Type / ID");
        title1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
        title1.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        parms.setMargins(DisplayScaler.scaleValue(53), DisplayScaler.scaleValue(10), 0, 0);
        title1.setLayoutParams(parms);
        container.addView(title1);
        TextView title2 = new TextView(container.getContext());
        title2.setText("IP / Mac");
        title2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
        title2.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams parms2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        parms2.setMargins(DisplayScaler.scaleValue(403), DisplayScaler.scaleValue(10), 0, 0);
        title2.setLayoutParams(parms2);
        container.addView(title2);
        // The port header follows the same compact rule as the port value in the rows.
        if (!compact) {
            TextView title3 = new TextView(container.getContext());
            title3.setText("Port");
            title3.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
            title3.setTextColor(Color.WHITE);
            RelativeLayout.LayoutParams parms3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            parms3.setMargins(DisplayScaler.scaleValue(573), DisplayScaler.scaleValue(10), 0, 0);
            title3.setLayoutParams(parms3);
            container.addView(title3);
        }
        // In landscape the info values sit on the third line of each row, so no separate Info
        // header is shown.
        if (!landscape) {
            TextView title4 = new TextView(container.getContext());
            title4.setText("Info");
            title4.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
            title4.setTextColor(Color.WHITE);
            RelativeLayout.LayoutParams parms4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            parms4.setMargins(DisplayScaler.scaleValue(803), DisplayScaler.scaleValue(10), 0, 0);
            title4.setLayoutParams(parms4);
            container.addView(title4);
        }

        // The list is filled before refreshStates runs, so rows first show gray bulbs until the
        // pool tasks report.
        refreshGatewayList();

        // The reload icon starts a network rescan on a pool thread and refreshes states at once
        // without waiting for the rescan; onEvent refreshes again when a Network "rescan" event
        // arrives.
        IconView reloadIcon = new IconView(contentLayout.getContext());
        reloadIcon.setBackgroundResource(R.drawable.reload);
        RelativeLayout.LayoutParams parms5 = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
        parms5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        parms5.setMargins(DisplayScaler.scaleValue(0), DisplayScaler.scaleValue(5), DisplayScaler.scaleValue(70), 0);
        reloadIcon.setLayoutParams(parms5);
        panel.getContainer().addView(reloadIcon);
        reloadIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View view) {
                ThreadPool.execute(new TaskBase() {
                    @Override
                    public void execute() {
                        NetworkScanner.getInstance().rescanNetwork();
                    }
                }, "Scan Network");
                refreshStates();
            }
        });
        IconView restartIcon = new IconView(contentLayout.getContext());
        restartIcon.setBackgroundResource(R.drawable.restart);
        RelativeLayout.LayoutParams parms7 = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
        parms7.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        parms7.setMargins(DisplayScaler.scaleValue(0), DisplayScaler.scaleValue(5), DisplayScaler.scaleValue(10), 0);
        restartIcon.setLayoutParams(parms7);
        panel.getContainer().addView(restartIcon);
        // Restart is confirmed in a YesNoDialog first; on yes, showRestartDialog runs 200 ms later
        // through postDelayed instead of inside onYes.
        restartIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View view) {
                YesNoDialog dialog = new YesNoDialog(SystemInfoActivity.this,
                        DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(130),
                        DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(250)) {
                    @Override
                    public void fillContent(RelativeLayout content, Object tag) {
                        super.fillContent(content, tag);
                        TextView textView2 = new TextView(content.getContext());
                        textView2.setText("Restart IRControl System?");
                        textView2.setTextColor(Color.BLACK);
                        textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
                        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        parms.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(26), DisplayScaler.scaleValue(13), 0);
                        textView2.setLayoutParams(parms);
                        textView2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        content.addView(textView2);
                    }

                    @Override
                    public void onYes() {
                        super.onYes();
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showRestartDialog();
                            }
                        }, 200);

                    }
                };
                dialog.showDialog();
                // The title is set after showDialog, like the other dialogs in this class.
                dialog.setTitle("Restart IR Control System");
            }
        });
        // Starts the state checks so the gray bulbs turn green or red once the tasks finish.
        refreshStates();
    }

    /**
     * Refresh all gateway states.
     */
    final void refreshStates() {
        // One pool task per registered gateway; CancellableTask carries the gateway, which execute
        // reads back through getValue.
        for (Gateway gw : ControlRegistry.getInstance().getGateways()) {
            ThreadPool.execute(new CancellableTask(gw) {
                @Override
                public void execute() {
                    Gateway gw = (Gateway) getValue();
                    try {
                        Boolean oldState = gatewayStates.get(gw.getGatewayId());
                        // The availability check runs on the pool thread, so the UI thread does
                        // not wait on it.
                        Boolean newState = gw.isNetworkAvailable();
                        // Stores and redraws when the state changed or when both are null. Traces:
                        // null to TRUE updates; TRUE to TRUE does nothing; TRUE to null updates
                        // through the third clause; null to null updates through the first.
                        if ((newState == null && oldState == null) || (newState != null && !newState.equals(oldState)) ||
                                (oldState != null && !oldState.equals(newState))) {
                            gatewayStates.put(gw.getGatewayId(), newState);
                            // Each changed state posts its own notifyDataSetChanged, so the rows
                            // pick up the new value from gatewayStates when they are redrawn.
                            ThreadPool.executeOnUiThread(new TaskBase() {
                                @Override
                                public void execute() {
                                    gatewayAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } catch (Exception ex) {
                        // On failure the exception is logged with the gateway ID, and the stored
                        // state keeps its previous value.
                        Log.logErrorWithCause("Error while determine state of Gateway " + gw.getGatewayId(), LogCategory.GATEWAYCOMM, ex);
                    }
                }
            }, "Gateway State Thread " + gw.getGatewayId());
        }

        // Discovered services are checked one after another in a single pool task, unlike
        // gateways, which get one task each.
        ThreadPool.execute(new TaskBase() {
            @Override
            public void execute() {
                ServiceInfo2[] services = ServiceInfo2.getServices();
                for (final ServiceInfo2 srv : services) {
                    Boolean oldState = gatewayStates.get(srv.getGatewayId());
                    Boolean newState = srv.isNetworkAvailable();
                    if ((newState == null && oldState == null) || (newState != null && !newState.equals(oldState)) ||
                            (oldState != null && !oldState.equals(newState))) {
                        gatewayStates.put(srv.getGatewayId(), srv.isNetworkAvailable());
                        ThreadPool.executeOnUiThread(new TaskBase() {
                            @Override
                            public void execute() {
                                gatewayAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }, "Service Descriptor State Thread");

    }

    /**
     * Displays all existing threads.
     *
     * @param contentLayout
     *          the panel to fill in
     */
    private void showThreads(RelativeLayout contentLayout) {
        // Anonymous subclass of SelectionPanel with an empty title.
        SelectionPanel panel = new SelectionPanel("") {};
        // Each 30-high row shows the thread name at x 10, the task count for pool threads at x 400
        // (300 when compact) and the thread state at x 500 (400 when compact).
        threadAdapter = new SelectableArrayAdapter<Thread>(this, R.layout.listitem) {

            @Override
            public View createView(final int position, ViewGroup parent) {
                Thread thread = getItem(position);
                RelativeLayout layout = new RelativeLayout(parent.getContext());
                layout.setLayoutParams(new AbsListView.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(30)));
                TextView title1 = new TextView(layout.getContext());
                title1.setText(thread.getName());
                title1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
                title1.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams parms1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                parms1.setMargins(DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(3), 0, 0);
                title1.setLayoutParams(parms1);
                layout.addView(title1);
                if (thread instanceof ThreadPool.PoolThread) {
                    ThreadPool.PoolThread poolThread = (ThreadPool.PoolThread) thread;
                    TextView value = new TextView(layout.getContext());
                    // The task count appears under the "Used" header; dedicated threads leave this
                    // column empty.
                    value.setText(Integer.toString(poolThread.getTaskCount()));
                    value.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
                    value.setTextColor(Color.BLACK);
                    RelativeLayout.LayoutParams parms2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    parms2.setMargins(DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(3), 0, 0);
                    if (compact) {
                        parms2.setMargins(DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(3), 0, 0);
                    }
                    value.setLayoutParams(parms2);
                    layout.addView(value);
                }
                TextView value2 = new TextView(layout.getContext());
                // Thread.State gives names such as RUNNABLE, WAITING or TIMED_WAITING.
                value2.setText(thread.getState().toString());
                value2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
                value2.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams parms3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                parms3.setMargins(DisplayScaler.scaleValue(500), DisplayScaler.scaleValue(3), 0, 0);
                if (compact) {
                    parms3.setMargins(DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(3), 0, 0);
                }
                value2.setLayoutParams(parms3);
                layout.addView(value2);
                return layout;
            }
        };
        int margin1;
        int margin2;
        // Both layouts use 13 for the first margin; landscape uses 70 for the second. The panel is
        // 650 scaled units wide.
        if (landscape) {
            margin1 = DisplayScaler.scaleValue(13);
            margin2 = DisplayScaler.scaleValue(70);
        } else {
            margin1 = DisplayScaler.scaleValue(13);
            margin2 = DisplayScaler.scaleValue(13);
        }
        panel.buildWithMargins(contentLayout, margin1, margin2, DisplayScaler.scaleValue(650), RelativeLayout.LayoutParams.MATCH_PARENT, true);
        panel.hideButtons();
        panel.setAdapter(threadAdapter);
        RelativeLayout container = panel.getContainer();
        TextView title1 = new TextView(container.getContext());
        title1.setText("Name");
        title1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
        title1.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams parms1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        parms1.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(10), 0, 0);
        title1.setLayoutParams(parms1);
        container.addView(title1);
        TextView title2 = new TextView(container.getContext());
        title2.setText("Used");
        title2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
        title2.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams parms2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        parms2.setMargins(DisplayScaler.scaleValue(403), DisplayScaler.scaleValue(10), 0, 0);
        if (compact) {
            parms2.setMargins(DisplayScaler.scaleValue(303), DisplayScaler.scaleValue(10), 0, 0);
        }
        title2.setLayoutParams(parms2);
        container.addView(title2);
        TextView title3 = new TextView(container.getContext());
        title3.setText("State");
        title3.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
        title3.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams parms3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        parms3.setMargins(DisplayScaler.scaleValue(503), DisplayScaler.scaleValue(10), 0, 0);
        if (compact) {
            parms3.setMargins(DisplayScaler.scaleValue(403), DisplayScaler.scaleValue(10), 0, 0);
        }
        title3.setLayoutParams(parms3);
        container.addView(title3);

        // Dedicated threads are listed first, then pool threads; this is a snapshot, so opening
        // the tab again rebuilds it.
        ThreadPool.DedicatedThread[] threads1 = ThreadPool.getDedicatedThreads();
        ThreadPool.PoolThread[] threads2 = ThreadPool.getPoolThreads();
        ArrayList<Thread> all = new ArrayList<>();
        all.addAll(Arrays.asList(threads1));
        all.addAll(Arrays.asList(threads2));
        // The list is passed as an array to addAll.
        threadAdapter.addAll(all.toArray(new Thread[all.size()]));
        // The summary form goes into contentLayout next to the list: in portrait at x 700, right
        // of the 650-wide panel, and in landscape from x 13 with the second pair of rows moved to
        // x 300.
        FormBuilder builder2 = new FormBuilder(contentLayout, 3);
        int pos;
        if (landscape) {
            builder2.setTopOffset(DisplayScaler.scaleValue(10));
            builder2.setItemSize(DisplayScaler.scaleValue(20));
            builder2.setColumnWidths(new int[]{DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(10)});
            pos = DisplayScaler.scaleValue(13);
        } else {
            builder2.setTopOffset(DisplayScaler.scaleValue(30));
            builder2.setItemSize(DisplayScaler.scaleValue(30));
            builder2.setColumnWidths(new int[]{DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(10)});
            pos = DisplayScaler.scaleValue(700);
        }
        builder2.setStartOffset(pos);
        builder2.addLabel("Pool Threads");
        // The counts query ThreadPool again, so they can differ from the listed snapshot if the
        // pool changed in between.
        builder2.addLabel(Integer.toString(ThreadPool.getPoolThreads().length));
        builder2.newRow();
        builder2.addLabel("Free Pool Threads");
        builder2.addLabel(Integer.toString(ThreadPool.getFreeThreadCount()));
        builder2.newRow();
        // In landscape the second pair of rows starts again at top offset 10 and x 300, placing
        // the two pairs side by side instead of stacked.
        if (landscape) {
            builder2.setTopOffset(DisplayScaler.scaleValue(10));
            builder2.setStartOffset(DisplayScaler.scaleValue(300));
        }
        builder2.addLabel("Other Threads");
        builder2.addLabel(Integer.toString(ThreadPool.getDedicatedThreads().length));
        builder2.newRow();
        builder2.addLabel("Waiting Tasks");
        builder2.addLabel(Integer.toString(ThreadPool.getWaitingCount()));
        builder2.newRow();
    }

    /**
     * Show the restart process dialog.
     */
    private void showRestartDialog() {
        // The dialog text is added in fillContent, which also schedules the restart 200 ms later.
        DialogView dialog2 = new DialogView(this,
                DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(130),
                DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(250)) {
            @Override
            public void fillContent(RelativeLayout content, Object tag) {
                TextView textView2 = new TextView(content.getContext());
                textView2.setText("Restart IRControl System");
                textView2.setTextColor(Color.BLACK);
                textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
                RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                parms.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(26), DisplayScaler.scaleValue(13), 0);
                textView2.setLayoutParams(parms);
                textView2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                content.addView(textView2);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The list and all stored states are cleared before the restart, so
                        // afterwards every gateway starts again from a gray, unknown state.
                        gatewayAdapter.clear();
                        // delete all gateway states to force update
                        gatewayStates.clear();
                        gatewayAdapter.notifyDataSetChanged();
                        ThreadPool.execute(new TaskBase() {
                            @Override
                            public void execute() {
                                try {
                                    // The restart runs on a pool thread; a failure is logged under
                                    // APPLICATION without the exception itself.
                                    IRControlApplication.getInstance().restart();
                                } catch (Exception ex) {
                                    Log.logError("Error while processing system restart", LogCategory.APPLICATION);
                                }
                                // Reloading the list, refreshing the states and closing the dialog
                                // go through executeOnUiThread after restart returns or fails, so the
                                // dialog always closes.
                                ThreadPool.executeOnUiThread(new TaskBase() {
                                    @Override
                                    public void execute() {
                                        refreshGatewayList();
                                        refreshStates();
                                        close();
                                    }
                                });
                            }
                        }, "Reload Process");
                    }
                }, 200);
            }
        };
        dialog2.showDialog();
        // OK is hidden and Cancel is disabled, so the dialog can only be closed by the close call
        // after the restart.
        dialog2.getOkButton().setVisibility(View.INVISIBLE);
        dialog2.getCancelButton().setEnabled(false);
        dialog2.setTitle("Restart IR Control System");
    }

    /**
     * This host has no page controller and returns null.
     */
    @Override
    public PageController getPageController() {
        return null;
    }

    /**
     * Click listeners passed in are ignored on this screen.
     */
    @Override
    public void setClickListener(View.OnClickListener listener) {

    }

    /**
     * Returning false refuses every lock request on this screen.
     */
    @Override
    public boolean tryLock(String key) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before the findViewById calls below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_info);
        // landscape starts true exactly when the configuration reports portrait; the screen-size
        // checks below can set it to true as well.
        int orientation = getApplicationContext().getResources().getConfiguration().orientation;
        landscape = (orientation == Configuration.ORIENTATION_PORTRAIT);
        // Measuring first makes the screen width and height available to the size checks below.
        DisplayScaler.measure(this);
        // For the executor variant, a screen whose longer side is under 1024 gets its scale
        // updated.
        if (Math.max(DisplayScaler.getScreenWidth(), DisplayScaler.getScreenHeight()) < 1024 && IRControlApplication.getVariant() == IRControlApplication.VARIANT_EXECUTOR) {
            DisplayScaler.updateScale();
        }
        RelativeLayout layoutTitle = (RelativeLayout) findViewById(R.id.titlelayout);
        RelativeLayout contentMainLayout = (RelativeLayout) findViewById(R.id.gridlayout);
        ((RelativeLayout.LayoutParams) contentMainLayout.getLayoutParams()).topMargin = DisplayScaler.scaleValue(70);

        ImageView pic = new ImageView(this);
        pic.setImageResource(R.drawable.dialoginformation);
        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(53), DisplayScaler.scaleValue(53));
        parms.topMargin = DisplayScaler.scaleValue(10);
        parms.leftMargin = DisplayScaler.scaleValue(35);
        pic.setLayoutParams(parms);
        layoutTitle.addView(pic);

        TextView title = new TextView(this);
        title.setText("System Info");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(30));
        RelativeLayout.LayoutParams textparms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textparms.topMargin = DisplayScaler.scaleValue(12);
        textparms.leftMargin = DisplayScaler.scaleValue(100);
        title.setLayoutParams(textparms);
        layoutTitle.addView(title);

        // Longer side under 700 on the executor variant switches to compact and landscape;
        // otherwise, if the longer side times baseScale over scale is below 1280, the screen is
        // forced into sensor landscape and compact. With scale equal to baseScale, a side of 1200
        // gives 1200 and turns compact, while 1280 does not.
        if (Math.max(DisplayScaler.getScreenWidth(), DisplayScaler.getScreenHeight()) < 700) {
            if (IRControlApplication.getVariant() == IRControlApplication.VARIANT_EXECUTOR) {
                DisplayScaler.updateScale();
                landscape = true;
                compact = true;
            }
        } else {
            if ((Math.max(DisplayScaler.getScreenWidth(), DisplayScaler.getScreenHeight()) * DisplayScaler.getBaseScale()) / DisplayScaler.getScale() < 1280) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                landscape = true;
                compact = true;
            }
        }
        // A shorter side under 610 sets the scale for a width of 610.
        if (Math.min(DisplayScaler.getScreenWidth(), DisplayScaler.getScreenHeight()) < 610) {
            DisplayScaler.setScaleForWidth(610);
        }

        // Tab buttons are 180 by 70 scaled, or 140 by 50 when compact.
        int buttonHeight = DisplayScaler.scaleValue(70);
        int buttonWidth = DisplayScaler.scaleValue(180);
        if (compact) {
            buttonHeight = DisplayScaler.scaleValue(50);
            buttonWidth = DisplayScaler.scaleValue(140);
        }
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        ((RelativeLayout.LayoutParams) contentLayout.getLayoutParams()).topMargin = buttonHeight;
        gatewaysButton = (ToggleButton) findViewById(R.id.btnGateways);
        RelativeLayout.LayoutParams rlParms = (RelativeLayout.LayoutParams) gatewaysButton.getLayoutParams();
        // The buttons sit side by side by left margin: gateways at 0 (2 units wider), info at one
        // width, log at two, threads at three and the empty filler at four. Compact gives 0, 140,
        // 280, 420 and 560 before scaling.
        rlParms.width = buttonWidth + DisplayScaler.scaleValue(2);
        rlParms.height = buttonHeight;
        gatewaysButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));

        infoButton = (ToggleButton) findViewById(R.id.btnInfo);
        rlParms = (RelativeLayout.LayoutParams) infoButton.getLayoutParams();
        rlParms.width = buttonWidth;
        rlParms.leftMargin = buttonWidth * 1;
        rlParms.height = buttonHeight;
        infoButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));

        logButton = (ToggleButton) findViewById(R.id.btnLog);
        rlParms = (RelativeLayout.LayoutParams) logButton.getLayoutParams();
        rlParms.width = buttonWidth;
        rlParms.leftMargin = buttonWidth * 2;
        rlParms.height = buttonHeight;
        logButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));

        threadsButton = (ToggleButton) findViewById(R.id.btnThreads);
        rlParms = (RelativeLayout.LayoutParams) threadsButton.getLayoutParams();
        rlParms.width = buttonWidth;
        rlParms.leftMargin = buttonWidth * 3;
        rlParms.height = buttonHeight;
        threadsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));

        RelativeLayout empty = (RelativeLayout) findViewById(R.id.btnEmpty);
        rlParms = (RelativeLayout.LayoutParams) empty.getLayoutParams();
        rlParms.height = buttonHeight;
        rlParms.leftMargin = buttonWidth * 4;

        // The order here sets the order deselectOthers walks.
        buttons = new ToggleButton[] {
                gatewaysButton, infoButton, logButton, threadsButton
        };
        for (ToggleButton button : buttons) {
            // DebouncedClickListener passes one tap from a quick series of taps to onTabSelected.
            button.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View view) {
                    onTabSelected(view);
                }
            });
        }

        // The gateways tab is checked and shown directly without onTabSelected, which leaves
        // buttonSet at 0.
        gatewaysButton.setChecked(true);
        showGateways(contentLayout);

        // Registered for Network events, which onEvent handles; onDestroy removes the listener.
        EventDispatcher.addListener(this);

        // Shows the application's interstitial ad when the screen opens.
        IRControlApplication.getInstance().showInterstitialAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the LogWriter hold from showLog and the event registration from onCreate.
        LogWriter.release(this);
        EventDispatcher.removeListener(this);
        this.refreshStates();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A transition of 0, 0 turns off the exit animation.
        this.overridePendingTransition(0, 0);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onCreate has already built the gateways view; for tabs 2, 3 and 4 the button is checked
        // first because onTabSelected builds a tab only when its button is checked, otherwise it
        // just checks it again. Values 0 and 1 keep the gateways view.
        buttonSet = savedInstanceState.getInt("buttonset");
        if (buttonSet == 2) {
            infoButton.setChecked(true);
            onTabSelected(infoButton);
        }
        if (buttonSet == 3) {
            logButton.setChecked(true);
            onTabSelected(logButton);
        }
        if (buttonSet == 4) {
            threadsButton.setChecked(true);
            onTabSelected(threadsButton);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "buttonset", the key onRestoreInstanceState reads.
        outState.putInt("buttonset", buttonSet);
    }

    @Override
    public void onEvent(Event event) {
        // Calling equals on the constants lets a null sender or property simply not match; only a
        // Network "rescan" event refreshes the gateway states.
        if ("Network".equals(event.getSender())) {
            if ("rescan".equals(event.getProperty())) {
                refreshStates();
            }
        }
    }

    /**
     * No root view is provided; this returns null.
     */
    @Override
    public View getRootView() {
        return null;
    }

    /**
     * Unlock requests are ignored, matching tryLock, which never grants a lock.
     */
    @Override
    public void unlock(final String text) {

    }
}
