/*
 * Lists the app's background services as gateways, so they can be shown beside real gateways. A
 * static block registers three entries at class load, for the schedule manager, the remote view
 * service and multicast DNS, and findService and getServices read that list. isRunning checks
 * whether a service is active, and getNetworkName builds a short status line for each service.
 */
package ch.cec.ircontrol.net;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.format.DateFormat;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.homewidget.RemoteViewService;
import ch.cec.ircontrol.homewidget.WidgetProvider;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.macro.ScheduleManager;
import ch.cec.ircontrol.macro.ScheduledMacro;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageType2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ServiceInfo2 extends Gateway {
    // Generic Service (has no operations at all)
    private static ArrayList<ServiceInfo2> services = new ArrayList<>();

    /**
     * The service's class picks the special cases below and is matched by name against running
     * Android services.
     */
    private Class serviceClass;
    private String label;

    static {
        // The static list is filled only here, one entry per service, in the order getServices
        // returns them.
        ServiceInfo2 sched;
        sched = new ServiceInfo2(ScheduleManager.class, "IRControl Schedule Manager");
        services.add(sched);

        ServiceInfo2 rv;
        rv = new ServiceInfo2(RemoteViewService.class, "IRControl RemoteView Service");
        services.add(rv);

        ServiceInfo2 mdns;
        mdns = new ServiceInfo2(MulticastDns.class, "MulticastDNS Service");
        services.add(mdns);

    }
    /**
     * The constructor is private, so instances come only from the static block.
     */
    private ServiceInfo2(Class driverClass, String label)  {
        super();
        this.serviceClass = driverClass;
        this.label = label;
    }

    @Override
    public String getGatewayId() {
        // Multicast DNS gets a fixed id, while the others use their simple class name, such as
        // "ScheduleManager".
        if (MulticastDns.class.equals(serviceClass)) {
            return "MulticastDNS";
        }
        return serviceClass.getSimpleName();
    }

    /**
     * Searches the list in order, comparing the given class with each entry's class, and returns
     * null when none matches.
     */
    public static ServiceInfo2 findService(Class serviceClass) {
        for (ServiceInfo2 i:services) {
            if (serviceClass.equals(i.isActive())) {
                return i;
            }
        }
        return null;
    }

    public static ServiceInfo2[] getServices() {
        return services.toArray(new ServiceInfo2[services.size()]);
    }

    @Override
    public String getTypeName() {
        return label;
    }

    @Override
    public void initialize() {

    }

    @Override
    public void execute(Device2 device, Command command) {

    }

    public Class isActive() {
        return serviceClass;
    }

    public boolean isRunning() {
        // Multicast DNS reports its own state, so it is not looked up among Android services.
        if (MulticastDns.class.equals(serviceClass)) {
            // special case
            return MulticastDns.isActive();
        }
        // check if service is instantiated already!
        ActivityManager am = (ActivityManager) MainActivity.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);

        if (am != null) {
            // Compares the fully qualified class name of every running service with this one; the
            // result is false when the system service is unavailable or nothing matches.
            List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo s : serviceList) {
                if (serviceClass.getName().equals(s.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isNetworkAvailable() {
        // For a service, network availability means the service is running.
        return isRunning();
    }

    /**
     * A service runs in the app's own threads; it has no worker thread of a gateway.
     */
    @Override
    public boolean hasWorkerThread() {
        return false;
    }

    @Override
    public int getIconResource() {
        return R.drawable.applications_system;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    public int getPort() {
        return 0;
    }

    /**
     * Simple class name of the service, without the package name.
     */
    @Override
    public String getXmlType() {
        return serviceClass.getSimpleName();
    }

    @Override
    public EditableItem getEditItem() {
        return null;
    }

    @Override
    public String getNetworkName() {
        if (ScheduleManager.class.equals(serviceClass)) {
            ScheduledMacro sm = ScheduleManager.getNextTask();
            if (sm!=null) {
                // Shows the next run after now as the locale's date plus a 24-hour time, followed
                // by the macro.
                long time = sm.nextExecution(new Date());
                String timeSpec = DateFormat.getDateFormat(MainActivity.getAppContext()).format(new Date(time));
                timeSpec += " " + new SimpleDateFormat("HH:mm").format(new Date(time));
                return "Next Task: " + timeSpec + " / " + sm.getMacro();
            }
        } else if (RemoteViewService.class.equals(serviceClass)) {
            // count home widgets and enabled notifications
            Context context = IRControlApplication.getInstance().getApplicationContext();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
            int anyNotification = 0;
            for (PageDefinition p : ControlRegistry.getInstance().getSetupsByType(PageType2.Notification)) {
                if (p.isEnabled()) anyNotification++;
            }
            // A line is only returned when there is at least one home widget or enabled
            // notification; for example, 2 widgets and 1 enabled notification give "2 Home
            // Widget(s), 1 Notification(s)".
            if (appWidgetIds.length>0 || anyNotification>0) {
                return Integer.toString(appWidgetIds.length) + " Home Widget(s), " + anyNotification + " Notification(s)";
            }
        } else if (MulticastDns.class.equals(serviceClass) ) {
            if (MulticastDns.isActive()) {
                return MulticastDns.getInstance().getHosts().length + " Host(s) registered";
            }
        }
    // Returns an empty string when a service has nothing to report, such as no scheduled task or
    // multicast DNS not active.
    return "";
    }
}
