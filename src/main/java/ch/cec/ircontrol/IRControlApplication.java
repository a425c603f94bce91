/*
 * Boots, monitors and tears down the remote-control runtime. On the first start, startSystem loads
 * log settings, verifies the licence, installs a crash handler and builds the registries from the
 * XML definition files on a pool thread, then initialises gateways and resolves their IPs; later
 * starts only re-initialise gateways. A receiver registered in onCreate turns screen and Wi-Fi
 * changes into events and gateway start-up, and a dedicated refresh thread fires periodic events
 * and checks gateway and pool health while the screen is on. The class also acts as a device
 * exposing date, time, SSID and IP properties, and derives a trouble level from variant, licence
 * and install age that gates interstitial ads. The flags started, starting, servicesReady and
 * networkScanStarted coordinate these threads.
 */
package ch.cec.ircontrol;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;

import ch.cec.ircontrol.bluesound.BluesoundDiscovery;
import ch.cec.ircontrol.data.ContentStore;
import ch.cec.ircontrol.device.DeviceDescriptor;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.devices.MyStromButtonDevice;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.event.PropertyProvider;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.discovery.ServiceRegistry;
import ch.cec.ircontrol.homewidget.RemoteViewService;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.LogWriter;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.macro.ScheduleManager;
import ch.cec.ircontrol.net.MulticastDns;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.net.ServiceInfo2;
import ch.cec.ircontrol.statistics.CccReporter;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.MacroRecorder;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.util.SocketBroker;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.ValueTask;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class IRControlApplication extends MultiDexApplication implements DeviceDescriptor, PropertyProvider  {

    /**
     * Variant codes returned by getVariant, which derives them from the build's application id and
     * returns -1 when no id matches.
     */
    public static int VARIANT_IRCONTROL = 1;
    public static int VARIANT_PLUS = 2;
    public static int VARIANT_PRE = 3;
    public static int VARIANT_EXECUTOR = 4;
    public static int VARIANT_DEMO = 5;
    /**
     * Keys for getAdUnitId; for variants other than VARIANT_IRCONTROL, every key besides the first
     * two maps to one shared id.
     */
    public static int AD_APP_ID = 1;
    public static int AD_INTERSTITIAL_ID = 2;
    public static int AD_UNIT_ID_3 = 3;
    public static int AD_UNIT_ID_4 = 4;
    public static int AD_UNIT_ID_5 = 5;
    public static int AD_UNIT_ID_6 = 6;
    public static int AD_UNIT_ID_7 = 7;
    /**
     * Set in the constructor so static helpers such as resolveFilePath and getFilesDirPath can
     * reach the application context.
     */
    private static IRControlApplication instance;
    /**
     * Switched on only through enableFrogMode and never reset in this class.
     */
    public static boolean frogMode;
    /**
     * Filled lazily by loadInstallDate the first time getTroubleLevel runs.
     */
    private Date installDate;
    private ThreadPool.DedicatedThread refreshTask;
    /**
     * Returned by getTroubleLevel only for the VARIANT_PRE build; other variants compute their
     * level.
     */
    private int troubleLevel = 0;
    /**
     * Follows the most recently created or resumed activity through the lifecycle callbacks;
     * destroying that activity does not clear it.
     */
    private static Activity currentActivity;
    /**
     * Holds activities from onActivityCreated until onActivityDestroyed; being static, it survives
     * a stopSystem/startSystem cycle.
     */
    private static ArrayList<Activity> activities = new ArrayList<>();
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * Chooses between full service initialisation and gateway re-initialisation in startSystem;
     * stopSystem resets it to false.
     */
    private boolean started = false;
    /**
     * Becomes true once initServices has built the definition files; the Wi-Fi receiver waits for
     * it before starting gateway initialisation.
     */
    private boolean servicesReady = false;
    /**
     * Guards startSystem against re-entry. Java monitors are reentrant, so synchronized alone
     * would let a nested call on the same thread through.
     */
    private boolean starting = false;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private InterstitialAd interstitialAd;
    /**
     * -1 means no ad has been shown yet; shouldShowAd uses it as the rate-limit clock.
     */
    private static long lastAdTime = -1;
    private WifiManager.MulticastLock multicastLock;
    /**
     * True once initServices has launched gateway initialisation while online. The receiver
     * launches that work itself only while this is still false.
     */
    private boolean networkScanStarted = false;
    private BroadcastReceiver screenReceiver;

    /**
     * Android creates the application once per process, so recording it here makes getInstance
     * usable even before onCreate runs.
     */
    public IRControlApplication() {
        instance = this;
    }

    /**
     * A three-letter code such as "fil" is cut to "fi"; an empty or one-letter code falls through
     * to "en".
     */
    public static String getLanguageCode() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if (language != null && language.length() == 2) {
            return language;
        } else {
            if (language != null && language.length() > 2) {
                return language.substring(0, 2);
            }
        }
        return "en";
    }

    /**
     * Rate limiter for interstitials. The first call always returns true and starts the clock;
     * later calls return true only when more than the interval has passed, and then restart the
     * clock. The interval is 5 minutes at trouble level 4 and 10 minutes otherwise. Example: six
     * minutes after the last ad, 360000 > 300000 shows an ad at level 4, but at level 3 it is
     * refused.
     */
    private boolean shouldShowAd() {

        int interval = getTroubleLevel() >= 4 ? 300000 : 600000;
        if (lastAdTime == -1) {
            lastAdTime = new Date().getTime();
        }
        else if ( new Date().getTime() - lastAdTime > interval) {
            lastAdTime = new Date().getTime();
        }
        else {
            return false;
        }

        return true;
    }

    /**
     * Used by startSystem when the system was already started. On a pool thread it fires system
     * event 1 for every Notification page and re-initialises gateways without network. If network
     * gateways still lack an IP, it queues a rescan at priority 2.
     */
    private void startGatewayInit() {
        ServiceRegistry.getInstance().clearServices();

        ThreadPool.execute(new TaskBase() {
            @Override
            public void execute() {

                for (PageDefinition setup : ControlRegistry.getInstance().getSetupsByType(PageType2.Notification)) {
                    EventDispatcher.fireSystemEvent(1, setup.getFileName());
                }

                // Gateway.class selects every registered gateway. reinitGateways only queues one
                // task per gateway, so the unresolved check below can run before those tasks
                // finish.
                reinitGateways(Gateway.class);
                if (getUnresolvedGateways().length > 0) {
                    ThreadPool.executeWithPriority(new TaskBase() {
                        @Override
                        public void execute() {
                            NetworkScanner.getInstance().rescanNetwork();
                        }
                    }, "Network IP Scan", 2);
                }
            }
        }, "Gateway Initialisation Process");

    }

    /**
     * On the UI thread, an uncaught exception is logged as a crash and ends the process with exit
     * code 2. On any other thread it is only logged; that thread dies but the process keeps
     * running. Every startSystem call installs the handler again, replacing the current default
     * handler.
     */
    private void installCrashHandler() {
        final Thread mainThread = Looper.getMainLooper().getThread();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                if (thread.equals(mainThread)) {
                    LogWriter.crash("Application Error: " + throwable.toString(), LogCategory.APPLICATION, throwable);
                    System.exit(2);
                }
                else {
                    Log.logErrorWithCause("Application Error: " + throwable.toString(), LogCategory.APPLICATION, throwable);
                }
            }
        });
    }

    /**
     * Runs at most once per process, guarded by refreshTask. Every 30 seconds with the screen on
     * it fires Refresh-30. Screen-off ticks skip the counter, so only awake ticks count. Trace:
     * count goes 0..9 over the first ten ticks and reaches 10 at the eleventh, which also fires
     * Refresh-500 and runs the gateway and pool checks. count then resets to 0 and is bumped to 1,
     * so these heavy passes recur every ten awake ticks, about every 5 minutes.
     */
    private void startRefreshThread() {
        if (refreshTask != null) {
            return;
        }

        refreshTask = ThreadPool.createDedicatedThread("Refresh Service");

        refreshTask.runTask(new Runnable() {
            @Override
            public void run() {
                Log.logDebug("Starting Refresh Thread", LogCategory.CORE);

                int count = 0;
                while (true) {
                    try {
                        // An interrupt is swallowed, so the loop can never be stopped this way.
                        Thread.sleep(1000 * 30);
                    } catch (Exception e) {
                        // do nothing;
                    }

                    if (isScreenOff()) {
                        continue;
                    }

                    EventDispatcher.fire(new Event("IRControlApplication", "Refresh-30", "refresh"));
                    if (count == 10) {
                        try {
                            EventDispatcher.fire(new Event("IRControlApplication", "Refresh-500", "refresh"));
                            checkGatewayState();
                            checkThreadPool();
                        }
                        catch(Exception ex) {
                            Log.logErrorWithCause("Error while do refresh job", LogCategory.APPLICATION, ex);
                        }

                        count = 0;
                    }

                    count++;
                }

            }
        });
    }

    /**
     * Shrinks the pool only when it has more than 30 threads; what the argument 10 means is
     * decided inside ThreadPool.
     */
    private void checkThreadPool() {
        Log.logDebug("Check Thread Pool", LogCategory.THREADPOOL);

        int limit = 30;

        if (ThreadPool.getPoolThreads().length > limit) {
            ThreadPool.shrinkPool( 10 );
        }

    }

    /**
     * Works in two phases on a pool thread. First it marks reachable, connected gateways as
     * connected and collects the gateways without network. After a 10-second pause, skipped
     * entirely if the screen went off meanwhile, it re-checks each collected gateway. Only those
     * still unavailable are initialised again and have their devices disconnected in the registry,
     * so brief outages can recover on their own.
     */
    private void checkGatewayState() {
        TaskBase task = new TaskBase() {
            public void execute() throws InterruptedException {
                Log.logDebug("Check Gateway state", LogCategory.NETWORK);

                Gateway[] gateways = ControlRegistry.getInstance().getGateways();
                ArrayList<Gateway> disconnectedDevices = new ArrayList<>();

                for (Gateway g : gateways) {
                    if (g.isNetworkAvailable() && g.isConnected())  {
                        g.markConnected();
                    }
                    if (!g.isNetworkAvailable()) {
                        disconnectedDevices.add(g);
                    }
                }

                Thread.sleep(10000);
                if (isScreenOff()) {
                    return;
                }

                for (Gateway d : disconnectedDevices) {
                    if (!d.isNetworkAvailable()) {
                        Log.logDebug("Try to initialize Gateway " + d.getGatewayId(), LogCategory.NETWORK);
                        d.initialize();
                        ControlRegistry.getInstance().disconnectDevices(d);
                    }
                }
            }
        };

        ThreadPool.execute(task, "Gateway Observer");
    }

    /**
     * Screen on and off become SleepMode events with "false" and "true". Wi-Fi state changes are
     * passed to NetworkScanner. On a connect after services are ready, the receiver runs the
     * gateway start-up that initServices skipped because the device was offline, always scheduling
     * the alarm at 0.
     */
    private void registerScreenReceiver() {

        // Registrieren des BroadcastReceivers für die Aktionen ACTION_SCREEN_ON und ACTION_SCREEN_OFF
        IntentFilter filter = new IntentFilter();
        filter.addAction( Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    // Der Bildschirm wurde eingeschaltet
                    EventDispatcher.fire(new Event("IRControlApplication", "SleepMode", "false"));
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    // Der Bildschirm wurde ausgeschaltet
                    EventDispatcher.fire(new Event("IRControlApplication", "SleepMode", "true"));
                }
                else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    // Check connectivity

                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // Broadcasts that carry no network info are ignored.
                    if (networkInfo != null) {
                        if (networkInfo.isConnected()) {
                            NetworkScanner.getInstance().onConnectionChanged(true );

                            if (!networkScanStarted && servicesReady) {
                                TaskBase task = new TaskBase() {
                                    @Override
                                    public void execute() {
                                        ControlRegistry.getInstance().initAllGateways(true);
                                        ScheduleManager.scheduleAlarm(getApplicationContext(), 0);
                                        ControlRegistry.getInstance().markInitialized();
                                    }
                                };

                                ThreadPool.executeWithPriority(task, "NetworkScan", ThreadPool.normPriority);
                            }
                        }
                        else {
                            NetworkScanner.getInstance().onConnectionChanged(false );
                        }
                    }
                }
            }
        };

        // The receiver is registered on the application context, so it is not tied to any
        // activity.
        getApplicationContext().registerReceiver(screenReceiver, filter);
    }

    public static IRControlApplication getInstance() {
        return instance;
    }

    /**
     * A null path stays null, and a path under the external storage root is returned unchanged.
     * Any other path is taken as relative to the files directory, with a fallback to its "int/"
     * subfolder that is not checked. Example: "Pages.xml" gives "<filesDir>/Pages.xml" if that
     * file exists, otherwise "<filesDir>/int/Pages.xml".
     */
    public static String resolveFilePath(String path) {
        if (path == null) {
            return null;
        }
        else if (path.startsWith(Environment.getExternalStorageDirectory().getPath())) {
            return path;
        }

        String filePath = getInstance().getApplicationContext().getFilesDir().getPath() + "/" + path;
        if (new File(filePath).exists()) {
            return filePath;
        }

        return getInstance().getApplicationContext().getFilesDir().getPath() + "/" + "int/" + path;
    }

    /**
     * Does nothing if gateways are already registered; after shutdownServices resets the registry,
     * this guard lets it run again. The rest runs on a pool thread. It builds the definition files
     * and fires Notification events, then sets servicesReady and holds or releases the wake lock.
     * Gateway start-up, IP resolution and the daily summary only follow when the device is online.
     */
    private void initServices(final boolean scheduleNow) {

        if (ControlRegistry.getInstance().getGateways().length > 0) {
            return;
        }

        ServiceRegistry.getInstance().clearServices();

        TaskBase task = new TaskBase() {
            @Override
            public void execute() {

                // Built in this order, gateways and devices first and the page definitions near
                // the end, each through its own PageController.
                String[] defs = new String[]{"device/Gateways.xml", "device/Devices.xml", "Macros.xml",
                        "MacroTasks.xml", "int/data/IRProtocols.xml", "Pages.xml", "PictureCategory.xml"};

                for (String def : defs) {
                    PageController controller = new PageController(def);
                    controller.build(null, null);
                }


                // fire system event for all setups with active notification
                for (PageDefinition setup : ControlRegistry.getInstance().getSetupsByType(PageType2.Notification)) {
                    EventDispatcher.fireSystemEvent(1, setup.getFileName());
                }

                // Set before the online check, so the Wi-Fi receiver can take over gateway
                // start-up if the return below is taken.
                servicesReady = true;

                if (hasBackgroundSubsystems()) {
                    Log.logInfo("Prevent Android system from sleeping due to IRControl background subsystem(s)", LogCategory.APPLICATION);
                    setWakeLock(true);
                }
                else {
                    setWakeLock(false);
                }

                // Offline, networkScanStarted stays false and the daily summary is not reported;
                // the receiver starts the gateways on the next Wi-Fi connect.
                if (!NetworkScanner.getInstance().isOnline()) {
                    Log.logWarning("No Network available", LogCategory.NETWORK);
                    return;
                }

                networkScanStarted = true;

                TaskBase task = new TaskBase() {
                    @Override
                    public void execute() {
                        ControlRegistry.getInstance().initAllGateways(true);

                        // Only this path depends on scheduleNow; the receiver's path always
                        // schedules the alarm.
                        if (scheduleNow) {
                            ScheduleManager.scheduleAlarm(getApplicationContext(), 0);
                        }
                        ControlRegistry.getInstance().markInitialized();
                    }
                };

                ThreadPool.executeWithPriority(task, "NetworkScan", ThreadPool.normPriority);

                // This runs right after queuing the initAllGateways task, so IP resolution and
                // gateway initialisation can overlap.
                NetworkGateway[] gateways = getUnresolvedGateways();

                if (gateways.length > 0) {
                    Log.logDebug(gateways.length + " Gateways found with unresolved IP. Start Network Scan.", LogCategory.NETWORK);
                    ThreadPool.executeWithPriority(new TaskBase() {
                        @Override
                        public void execute() {
                            NetworkScanner.getInstance().rescanNetwork();
                        }
                    }, "Network IP Scan", 2);
                } else {
                    Log.logInfo("All Network Gateway IPs could been assigned.", LogCategory.NETWORK);
                    NetworkScanner.getInstance().markScanFinished();
                }

                CccReporter.reportDailySummary();
            }
        };

        ThreadPool.execute(task, "Service Initialisation");

    }

    /**
     * The trailing slash lets callers append a file name directly.
     */
    public static String getFilesDirPath() {
        return getInstance().getApplicationContext().getFilesDir().getPath() + "/";
    }
    public static boolean isFrogMode() {
        return frogMode;
    }
    public static void enableFrogMode() {
        Log.logSystem("Switch to frog mode", LogCategory.APPLICATION);
        frogMode = true;
    }

    /**
     * The "executordemo" id also maps to VARIANT_EXECUTOR; only isDemo tells the two apart. Any
     * other id gives -1.
     */
    public static int getVariant() {
        if ( BuildConfig.APPLICATION_ID.equals("ch.cec.ircontrol")) {
            return VARIANT_IRCONTROL;
        }
        else if ( BuildConfig.APPLICATION_ID.equals("ch.cec.ircontrol.plus")) {
            return VARIANT_PLUS;
        }
        else if ( BuildConfig.APPLICATION_ID.equals("ch.cec.ircontrol.pre")) {
            return VARIANT_PRE;
        }
        else if ( BuildConfig.APPLICATION_ID.equals("ch.cec.ircontrol.executor")) {
            return VARIANT_EXECUTOR;
        }
        else if ( BuildConfig.APPLICATION_ID.equals("ch.cec.ircontrol.executordemo")) {
            return VARIANT_EXECUTOR;
        }
        else if ( BuildConfig.APPLICATION_ID.equals("ch.cec.ircontrol.demo")) {
            return VARIANT_DEMO;
        }

        return -1;
    }

    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Requires a valid licence and a paid or demo variant; VARIANT_IRCONTROL and unknown ids are
     * never licensed.
     */
    public static boolean isLicensed() {
        return LicenseChecker.isValid() &&
                (VARIANT_PLUS == getVariant() || VARIANT_PRE == getVariant() || VARIANT_DEMO == getVariant() || VARIANT_EXECUTOR == getVariant());
    }

    public static boolean isDemo() {
        return VARIANT_DEMO == getVariant() || BuildConfig.APPLICATION_ID.equals("ch.cec.ircontrol.executordemo");
    }

    /**
     * Returns a snapshot array, so callers can iterate while the lifecycle callbacks change the
     * list.
     */
    public static Activity[] getActivities() {
        return activities.toArray(new Activity[activities.size()]);
    }

    /**
     * Each finish is guarded so one failing activity does not stop the others. The list is cleared
     * at once instead of waiting for the destroy callbacks.
     */
    public static void finishActivities() {
        for (Activity activity : activities) {
            try {
                activity.finish();
            }
            catch(Exception ex) {
                Log.logErrorWithCause("Error while finishing Activity", LogCategory.CORE, ex);
            }
        }
        activities.clear();
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Null when no activity is tracked; a tracked activity that is not a ControlHost causes a
     * ClassCastException.
     */
    public static ControlHost getCurrentMainActivity() {
        return (ControlHost) currentActivity;
    }

    public WifiManager getWifiManager() {
        return (WifiManager) getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * A Wi-Fi multicast lock lets the device receive multicast packets such as discovery traffic.
     * Pair each call with releaseMulticastLock.
     */
    public void acquireMulticastLock() {
        WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (manager != null) {
            multicastLock = manager.createMulticastLock("IRControl");
            multicastLock.acquire();
        }

    }

    /**
     * Clearing the field makes a second release a no-op.
     */
    public void releaseMulticastLock() {
        if (multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }
    }

    @Override
    public DynamicProperty[] getProperties2() {
        ArrayList<DynamicProperty> list = new ArrayList<>();

        list.add(new DynamicProperty(DynamicProperty.SourceType.System, getGatewayId(), "date#short"));
        list.add(new DynamicProperty(DynamicProperty.SourceType.System, getGatewayId(), "date#long"));
        list.add(new DynamicProperty(DynamicProperty.SourceType.System, getGatewayId(), "time"));
        list.add(new DynamicProperty(DynamicProperty.SourceType.System, getGatewayId(), "wlan#ssid"));
        list.add(new DynamicProperty(DynamicProperty.SourceType.System, getGatewayId(), "ip"));

        return list.toArray(new DynamicProperty[list.size()]);
    }

    @Override
    public String getTypeName() {
        return "IRControl Application";
    }

    @Override
    public String getGatewayId() {
        return "IRControl";
    }

    @Override
    public PropertyDescriptor[] getProperties() {

        ArrayList<PropertyDescriptor> list = new ArrayList<>();

        PropertyDescriptor pd = new PropertyDescriptor(
                PropertyDescriptor.SenderType.System,
                "IRControl Application",
                "IRControlApplication",
                PropertyDescriptor.ValueType.String,
                "Refresh-30");

        pd.addValue("refresh");
        list.add(pd);

        pd = new PropertyDescriptor(
                PropertyDescriptor.SenderType.System,
                "IRControl Application",
                "IRControlApplication",
                PropertyDescriptor.ValueType.String,
                "Refresh-500");

        pd.addValue("refresh");
        list.add(pd);

        pd = new PropertyDescriptor(
                PropertyDescriptor.SenderType.System,
                "IRControl Application",
                "IRControlApplication",
                PropertyDescriptor.ValueType.String,
                "SleepMode");

        pd.addValue("true");
        pd.addValue("false");

        list.add(pd);

        return list.toArray(new PropertyDescriptor[list.size()]);
    }

    /**
     * Date strings follow the default locale, and the time follows the device's 12/24-hour setting
     * through DateUtils. A path not listed in getProperties2 yields null.
     */
    public Object resolveProperty(DynamicProperty property) {

        if ("ip".equals(property.getPath())) {
            return NetworkScanner.getInstance().getLocalIpAddress();
        }
        else if ("wlan#ssid".equals(property.getPath())) {
            return NetworkScanner.getInstance().getWifiSsid();
        }
        else if ("date#short".equals(property.getPath())) {
            return SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(new Date());
        }
        else if ("date#long".equals(property.getPath())) {
            return SimpleDateFormat.getDateInstance(DateFormat.LONG).format(new Date());
        }
        else if ("time".equals(property.getPath())) {
            return DateUtils.formatDateTime(IRControlApplication.getInstance().getApplicationContext(), new Date().getTime(), DateUtils.FORMAT_SHOW_TIME);
        }

        return null;
    }

    /**
     * VARIANT_IRCONTROL has one id per key and returns "" for an unknown key. Every other variant
     * has an app id, an interstitial id and one id shared by all remaining keys.
     */
    public String getAdUnitId(int type) {

        String id = "";

        if ( getVariant() == VARIANT_IRCONTROL) {
            if (type == AD_APP_ID) {
                id = "YOUR_ADMOB_APP_ID";
            } else if (type == AD_INTERSTITIAL_ID) {
                id = "YOUR_INTERSTITIAL_AD_UNIT_ID";
            } else if (type == AD_UNIT_ID_3) {
                id = "YOUR_AD_UNIT_ID_3";
            } else if (type == AD_UNIT_ID_4) {
                id = "YOUR_AD_UNIT_ID_4";
            } else if (type == AD_UNIT_ID_5) {
                id = "YOUR_AD_UNIT_ID_5";
            } else if (type == AD_UNIT_ID_6) {
                id = "YOUR_AD_UNIT_ID_6";
            } else if (type == AD_UNIT_ID_7) {
                id = "YOUR_AD_UNIT_ID_7";
            }
        }
        else {
            if (type == AD_APP_ID) {
                id = "ca-app-pub-3940256099942544~3347511713";
            } else if (type == AD_INTERSTITIAL_ID) {
                id = "ca-app-pub-3940256099942544/1033173712";
            } else {
                id = "ca-app-pub-3940256099942544/6300978111";
            }
        }

        return id;
    }


    /**
     * Shuts down services, finishes all tracked activities and the given one, then starts
     * MainActivity with CLEAR_TOP. With a null activity it only logs a fatal message and shuts
     * nothing down.
     */
    public void restartActivity( Activity activity ) {

        if (activity != null) {
            shutdownServices();
            finishActivities();
            activity.finish();
            Intent mStartActivity = new Intent(activity, MainActivity.class);
            mStartActivity.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            activity.startActivity(mStartActivity);
        }
        else {
            Log.logFatal("No Activity found. Restart not possible", LogCategory.APPLICATION, null);
        }
    }

    /**
     * Queues one pool task per gateway of the given class. Each task checks network availability
     * again inside the task and initialises the gateway only if it is still unavailable. ValueTask
     * carries the gateway into the anonymous task.
     */
    public void reinitGateways( final Class<? extends Gateway> cls) {

        Gateway[] gateways = ControlRegistry.getInstance().getGatewaysByClass(cls);

        for (Gateway gateway : gateways ) {
            ThreadPool.execute(new ValueTask<Gateway>(gateway) {
                @Override
                public void execute() {
                    if (!getValue().isNetworkAvailable()) {
                        Log.logDebug("Try to initialize Gateway " + getValue().getGatewayId(), LogCategory.NETWORK);
                        getValue().initialize();
                    }
                }
            }, "Gateway Checker " + gateway.getGatewayId());
        }
    }

    /**
     * The first start, or the first after stopSystem, performs full initialisation; later calls
     * only re-initialise gateways. Both paths reinstall the crash handler, report the start-up and
     * restart the widget service if it is not running. Lifecycle callbacks are registered only
     * while none are held.
     */
    public synchronized void startSystem(boolean scheduleNow) {

        if (starting) {
            return;
        }
        starting = true;

        // Renames the UI thread so log output can identify it.
        if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
            Thread.currentThread().setName("IRControl UI Main Thread");
        }

        if (!started ) {
            started = true;

            // The context is handed to MainActivity before log settings and the licence check run.
            MainActivity.setAppContext(getApplicationContext());

            LogWriter.loadSettings(IRControlApplication.this);

            LicenseChecker licenseChecker = new LicenseChecker();
            licenseChecker.verify();

            installCrashHandler();
            initServices(scheduleNow);

            Intent intent = new Intent(getApplicationContext(), RemoteViewService.class);
            intent.setAction("UPDATE_ALL");
            startService(intent);
        }
        else {
            installCrashHandler();
            startGatewayInit();
        }

        CccReporter.reportStartup();

        // A null result, meaning no matching service was found, skips the widget restart.
        ServiceInfo2 service = ServiceInfo2.findService(RemoteViewService.class);
        if (service != null && !service.isRunning()) {
            Intent intent = new Intent(getApplicationContext(), RemoteViewService.class);
            intent.setAction("UPDATE_ALL");
            startService(intent);
        }

        // stopSystem nulls this, so the callbacks are registered again on the next start.
        if (lifecycleCallbacks == null) {

            lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {
                    activities.add(activity);
                    currentActivity = activity;
                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    currentActivity = activity;
                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {
                    activity.equals(currentActivity);
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    activities.remove(activity);
                }
            };

            registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        starting = false;
    }

    /**
     * Only affects getTroubleLevel for VARIANT_PRE builds.
     */
    public void setTroubleLevel( int level ) {
        this.troubleLevel = level;
    }
    /**
     * Asks for both read and write storage access, with request code 0, only when write access is
     * missing; the result goes to the activity's permission callback.
     */
    public void requestStoragePermission(Activity activity) {
        try {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }
        }
        catch(Exception ex) {
            Log.logErrorWithCause("Error while granting external data access", LogCategory.APPLICATION, ex);
        }
    }

    /**
     * Acquires a partial CPU wake lock and a high-performance Wi-Fi lock together, and releases
     * them together. wakeLock alone marks whether both are held, so a repeated true while held, or
     * false while released, does nothing.
     */
    public void setWakeLock(boolean active) {

        if (active && wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                int flags = PowerManager.PARTIAL_WAKE_LOCK;
                wakeLock = pm.newWakeLock(flags, "IRControl");
                wakeLock.acquire();

                WifiManager wm = (WifiManager)  getSystemService(Context.WIFI_SERVICE);
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "IRControl");

                wifiLock.acquire();
            }
        }
        else if (!active && wakeLock != null) {
            wakeLock.release();
            wifiLock.release();
            wakeLock = null;
            wifiLock = null;
        }
    }

    /**
     * The flag is stored under a key with a "[0]" suffix in the "IRControlSettings" preferences
     * and defaults to false.
     */
    public boolean isPrivacyAccepted() {
        SharedPreferences preferences = IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", 0);
        return preferences.getBoolean("privacyPolicyAccepted" + "[" + 0 + "]", false);
    }

    /**
     * commit writes synchronously, so the acceptance is persisted before this returns.
     */
    public void acceptPrivacyPolicy() {
        SharedPreferences preferences = IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", 0);
        SharedPreferences.Editor ed = preferences.edit();

        ed.putBoolean("privacyPolicyAccepted" + "[" + 0 + "]", true);

        ed.commit();
    }

    /**
     * Does nothing below trouble level 2. Otherwise it initialises Mobile Ads, creates the
     * interstitial and loads the first ad. The listener reloads after each close so an ad is ready
     * for the next show.
     */
    public void initAds() {
        // init ads
        if (getTroubleLevel() >= 2) {
            MobileAds.initialize(this, getAdUnitId(AD_APP_ID));

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getAdUnitId(AD_INTERSTITIAL_ID));
            interstitialAd.loadAd(new AdRequest.Builder().build());

            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.logDebug("InterstitialAd loaded", LogCategory.APPLICATION);
                }
            });
        }
    }

    /**
     * Creates the ad lazily on first use. An ad is shown only if one is loaded and the rate
     * limiter agrees. shouldShowAd is asked only when an ad is loaded, so its clock advances only
     * on real shows. If no ad is loaded, a load is requested for a later call.
     */
    public void showInterstitialAd() {
        if (getTroubleLevel() >= 2) {
            if (interstitialAd == null) {
                initAds();
            }

            if (interstitialAd.isLoaded()) {
                if (shouldShowAd()) {
                    interstitialAd.show();
                }
            } else {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    /**
     * Called at the end of shutdownServices; clearing started makes the next startSystem do full
     * initialisation.
     */
    public void stopSystem() {
        this.started = false;
        unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        lifecycleCallbacks = null;
    }

    public Date getInstallDate() {
        return this.installDate;
    }

    /**
     * A stored time of 0 or less, including the default -1 when none is stored, counts as a fresh
     * install: the current time is taken and saved through SetupDataManager. installDate is
     * assigned before the trouble level is logged, so getTroubleLevel does not call back into this
     * method.
     */
    public void loadInstallDate() {
        SharedPreferences settings = getSharedPreferences("IRControlSettings", 0);

        long time = settings.getLong("InstallationTime", -1);
        if (time > 0) {
            this.installDate = new Date(time);

            Log.logInfo("App installation " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(installDate), LogCategory.APPLICATION);
            Log.logDebug("Trouble Level: " + getTroubleLevel(), LogCategory.APPLICATION);
        }
        else {
            this.installDate = new Date();
            SetupDataManager.getInstance().saveInstallationTime();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LogWriter.loadSettings(IRControlApplication.getInstance().getApplicationContext());
        Log.logInfo("Start IRControl Application", LogCategory.APPLICATION);

        registerScreenReceiver();
        startRefreshThread();
    }

    /**
     * For VARIANT_IRCONTROL the level follows install age: more than 20 days gives 4, more than 5
     * days gives 3 (the 10-day test also gives 3), and younger installs give 1. Example: installed
     * 7 days ago, the 20- and 10-day marks lie ahead and the 5-day mark has passed, giving 3.
     * VARIANT_PRE returns the stored field. Every other variant, including -1, gives 4 with an
     * invalid licence and 0 otherwise.
     */
    public int getTroubleLevel() {
        if (installDate == null) {
            loadInstallDate();
        }

        if (VARIANT_IRCONTROL == getVariant()) {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(installDate);
            cal.add(Calendar.DATE, 20);
            if (cal.getTime().before(new Date())) {
                return 4;
            }

            cal.setTime(installDate);
            cal.add(Calendar.DATE, 10);
            if (cal.getTime().before(new Date())) {
                return 3;
            }

            cal.setTime(installDate);
            cal.add(Calendar.DATE, 5);
            if (cal.getTime().before(new Date())) {
                return 3;
            }

            return 1;
        } else if (VARIANT_PRE == getVariant()) {
            return troubleLevel;
        } else if (!LicenseChecker.isValid()) {
            return 4;
        }

        return 0;
    }

    /**
     * After the full shutdown, Pages.xml is rebuilt and every page is marked for refresh before
     * startSystem(true) runs. It then blocks the calling thread, polling every 400 ms for up to
     * about 10 seconds until the registry reports it is initialised.
     */
    public void restart() {
        Log.logInfo("Restart IRControl System", LogCategory.APPLICATION);

        shutdownServices();

        PageController controller = new PageController("Pages.xml");
        controller.build(null, null);

        for(PageDefinition setup : ControlRegistry.getInstance().getSetups()) {
            SetupDataManager.markForRefresh(setup.getFileName());
        }

        IRControlApplication.getInstance().startSystem(true);

        long start = new Date().getTime();
        while(true) {
            // The loop ends on initialisation or after 10 seconds, whichever comes first; a
            // timeout is not reported.
            if ( (new Date().getTime() - start) < 1000 * 10) {
                if (ControlRegistry.getInstance().isInitialized()) {
                    break;
                }
            }
            else break;

            try {
                Thread.sleep(400);
            }
            catch (Exception ex) {
                // ignore
            }
        }
    }

    public boolean areServicesReady() {
        return this.servicesReady;
    }

    /**
     * Tears down in this order: registry reset, any macro recording stopped, SHUTDOWN sent to the
     * widget service, setup data reset, scheduler service stopped, triggers cleared, discovery,
     * mDNS, sockets, services and dialogs closed. stopSystem comes last, so the next startSystem
     * does full initialisation.
     */
    public void shutdownServices() {
        ControlRegistry.getInstance().reset();

        if (MacroRecorder.getInstance().isRecording()) {
            MacroRecorder.getInstance().stop();
        }

        Intent intent = new Intent(this, RemoteViewService.class);
        intent.setAction("SHUTDOWN");
        startService(intent);

        SetupDataManager.getInstance().resetInstance();
        stopService(new Intent(this, ScheduleManager.class));

        ContentStore.getTrigger().clear();

        BluesoundDiscovery.reset();

        MulticastDns.getInstance().stop();
        SocketBroker.closeAll();
        ServiceRegistry.getInstance().clearServices();
        DialogActivity.dismissAll();

        IRControlApplication.getInstance().stopSystem();
    }

    /**
     * Returns true at the first MyStrom button gateway that has a press macro; initServices uses
     * the result to decide on the wake lock.
     */
    public boolean hasBackgroundSubsystems() {
        for (Gateway g : ControlRegistry.getInstance().getGatewaysByClass(MyStromButtonDevice.class)) {
            MyStromButtonDevice gateway = (MyStromButtonDevice) g;
            if (!StringUtils.isEmpty(gateway.getPressMacro()) ||
                    !StringUtils.isEmpty(gateway.getPressMacro()) ||
                    !StringUtils.isEmpty(gateway.getPressMacro())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Offline, each network gateway with an empty IP is reported without any lookup. Online, only
     * gateways whose IP is null are checked. Each is tried by MAC in the ARP table, then by
     * resolving its network name, and a found address is stored on the gateway. Gateways still
     * without an IP are returned for the network scan.
     */
    public NetworkGateway[] getUnresolvedGateways() {

        Gateway[] gateways = ControlRegistry.getInstance().getGatewaysByClass(NetworkGateway.class);
        ArrayList<NetworkGateway> list = new ArrayList<>();

        if (!NetworkScanner.getInstance().isOnline()) {
            for(Gateway gateway : gateways) {
                if (gateway instanceof NetworkGateway) {
                    NetworkGateway ng = (NetworkGateway) gateway;

                    if (StringUtils.isEmpty(ng.getIp())) {
                        list.add(ng);
                    }
                }
            }

            return list.toArray(new NetworkGateway[list.size()]);
        }

        // Loading the ARP table first lets getIpForMac answer from the current table.
        NetworkScanner.getInstance().loadArpTable();

        for(Gateway g : gateways) {
            if (g instanceof NetworkGateway) {
                NetworkGateway ng = (NetworkGateway) g;

                if (ng.getIp() == null) {
                    String ip = null;
                    ip = NetworkScanner.getInstance().getIpForMac(ng.getMacAddress(), false);
                    if (ip != null) {
                        ng.setIp(ip);
                    }
                    else if (!StringUtils.isEmpty(ng.getNetName())) {
                        try {
                            InetAddress ia = InetAddress.getByName(ng.getNetName());
                            // Only IPv4 addresses are accepted; an IPv6-only result leaves the
                            // gateway unresolved.
                            if (ia instanceof Inet4Address) {
                                ip = ia.getHostAddress();
                                ng.setIp( ip );
                            }
                        } catch (Exception ex) {

                        }
                    }

                    if (ip == null) {
                        list.add(ng);
                        Log.logDebug("IP for gw " + ng.getGatewayId() + " not clear, must detemined in search process", LogCategory.NETWORK);
                    }
                }
            }
        }

        return list.toArray(new NetworkGateway[list.size()]);
    }

    /**
     * Uses isInteractive on API 20 and later and isScreenOn before that. Without a PowerManager it
     * returns false, so the screen is treated as on.
     */
    public boolean isScreenOff() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                if (!pm.isInteractive()){
                    return true;
                }
            }
            else {
                if (!pm.isScreenOn()){
                    return true;
                }
            }
        }

        return false;
    }
}
