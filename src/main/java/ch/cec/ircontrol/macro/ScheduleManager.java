/*
 * Runs scheduled macros from an Android service woken by an exact alarm. scheduleAlarm picks the
 * earliest scheduled macro still ahead and stores it in the shared static nextTask. It then arms a
 * wake-up one minute early and passes the exact due time as the "Time" extra. onStartCommand loads
 * the system if needed and re-arms for the following task, then on a pool thread sleeps out the
 * minute, re-arms, runs the macros due and stops the service. waitUntilIdle then ends the process
 * once no activity is shown and the gateways are idle.
 */
package ch.cec.ircontrol.macro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.LogWriter;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ScheduleManager extends Service {

    /**
     * Reset to null on every scheduleAlarm call and set again only when an alarm is actually
     * armed.
     */
    private static ScheduledMacro nextTask = null;

	public ScheduleManager() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

    public static ScheduledMacro getNextTask() {
        return nextTask;
    }

    /**
     * Returns the schedule with the earliest next execution strictly after now, or null if there
     * is none. A now of zero or less means the current time plus 1001 ms.
     */
    public static ScheduledMacro findNextTask(long now) {
        if (now <= 0)
            now = new Date().getTime() + 1001;
        ScheduledMacro[] schedules = ControlRegistry.getInstance().getMacroSteps();
        ScheduledMacro task = null;
        for (ScheduledMacro sched: schedules) {
            if (sched.nextExecution(new Date(now)) > now) {
                // On a tie the schedule found first is kept, because only a strictly earlier
                // candidate replaces it.
                if ((task==null) || (task.nextExecution(new Date(now)) > sched.nextExecution(new Date(now))))
                    task = sched;
            }
        }
        return task;
    }

    private void ensureStarted(Context context) {
    	String text = "Start Schedule Manager";
		// A non-empty gateway list is taken to mean this process has already loaded the system.
		if (ControlRegistry.getInstance().getGateways().length > 0)
			text = "Schedule Manager already started.";
		else {
			LogWriter.loadSettings(this);
			// A process the alarm started has loaded nothing: the system reads the gateways, macros and tasks (it
			// arms no alarm itself, this service does).
			IRControlApplication.getInstance().startSystem(false);
		}
		Log.logInfo(text, LogCategory.SCHEDULEMANAGER);
    }

    public static void scheduleAlarm(Context context, long now) {
        long time = now;
        if (now==0)
        	time = new Date().getTime();

        // Cleared first so that a failed search leaves no stale task behind.
        nextTask = null;
        ScheduledMacro task = findNextTask(now);
        if (task==null) {
        	Log.logDebug("There are no (more) macro tasks waiting for execution.", LogCategory.SCHEDULEMANAGER);
            return;
        }

        Intent alarmIntent = new Intent(context, ScheduleManager.class);
        if (task!=null)
        	alarmIntent.putExtra("Time", task.nextExecution(new Date(time+1000)));

        long nowMillis = System.currentTimeMillis();
        // Request code 0 with FLAG_CANCEL_CURRENT keeps a single schedule alarm: arming a new one
        // replaces the previous one.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | (android.os.Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        if (task!=null) {
            nextTask = task;
            Date dt = new Date(task.nextExecution(new Date(time+1000)));
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(dt);
            // For example, a task due 08:30:15 becomes 08:30:00 here and 08:29:00 after the next
            // step, which the 60 s sleep in onStartCommand makes up.
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.MINUTE, -1); // ensure we get early enough up for at least the startup the thread
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTime().getTime(), pendingIntent);
            Log.logInfo("ScheduleManager: wakeup at "+cal.getTime().toString(), LogCategory.SCHEDULEMANAGER);
        }
    }

    public static PropertyDescriptor[] getItems() {
        ArrayList<PropertyDescriptor> items = new ArrayList<>();
        // The name "refresh" matches the event that executeDueTasks fires after running tasks.
        items.add(new PropertyDescriptor(PropertyDescriptor.SenderType.System, "Schedule Manager", "#null", PropertyDescriptor.ValueType.String, "refresh"));
        return items.toArray(new PropertyDescriptor[items.size()]);
    }

	/**
	 * Returns only once an activity is in the foreground. Otherwise it exits the process when
	 * gateways are idle and no task is due within 5 s, keeps waiting while gateways are busy, and
	 * breaks out if the next task is less than 5 s away.
	 */
	private void waitUntilIdle() {
		while (IRControlApplication.getCurrentActivity() == null) {
			ScheduledMacro nextTask = ScheduleManager.findNextTask(0);
			if (nextTask != null) {
				long diff = nextTask.nextExecution(new Date())-new Date().getTime(); 
				if (diff < 5000)
					break;
			}
			
			// Gateways still have unfinished tasks --> sleep some time
			if (hasUnfinished()) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {}
				continue;
			}
			Log.logInfo("Schedule Manager shutdown", LogCategory.SCHEDULEMANAGER);
			// Ends the whole process, not just the service; stopSelf has already run before this
			// loop.
			System.exit(0);
		}
	}

	private boolean hasUnfinished() {
		Gateway[] gateways = ControlRegistry.getInstance().getGateways();
		for (Gateway gw:gateways) {
			if (!gw.isIdle())			
				return true;
		}
		return false;
	}

	public void executeDueTasks(long time1) {
		ScheduledMacro[] liste = ControlRegistry.getInstance().getMacroSteps();
		int count = 0;
		for (ScheduledMacro macro: liste) {
			// count also includes due tasks whose temperature check fails, so the refresh still
			// fires when nothing ran. The warning appears only when no task was due at all.
			if (macro.isDueAt(time1)) {
				count++;
				if (macro.isTemperatureOk()) {
					Log.logDebug("Execute scheduled Macro "+macro.getMacro(), LogCategory.SCHEDULEMANAGER);
					// A name with no matching macro gives null here, so the call below throws
					// inside the try and is logged, and the other tasks still run.
					Macro m = ControlRegistry.getInstance().findMacro(macro.getMacro());
					try {
						m.execute();
					} catch (Exception ex) {
						Log.logErrorWithCause("Error while executing Macro", LogCategory.SCHEDULEMANAGER, ex);
					}
				}
			}
		}
		if (count > 0)
			EventDispatcher.fire(new Event(null, "refresh", null));
		else
			Log.logWarning("There was no Macro Task that could been executed", LogCategory.SCHEDULEMANAGER);
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A missing extra reads as 0 and ends the start without arming anything.
		final long time = intent.getLongExtra("Time", 0);
		if (time == 0) {
			Log.logError("ScheduleManager start without time definition", LogCategory.SCHEDULEMANAGER);
			return START_NOT_STICKY;
		}
		try {
			MainActivity.setAppContext(getApplicationContext());
			Log.logDebug("Start Schedule Manager for time "+ new Date(time).toString(), LogCategory.SCHEDULEMANAGER);
			ensureStarted(getApplicationContext());
			// Searching from time+1 skips the task being served now, so the alarm points at a
			// later one.
			ScheduleManager.scheduleAlarm(getApplicationContext(), time+1);
			ThreadPool.execute(new TaskBase() {
				
				@Override
				public void execute() throws InterruptedException {
					Thread.sleep(60000);
					// Armed again now that the tasks are surely loaded: in a process the alarm started, the call
					// above found none yet.
					ScheduleManager.scheduleAlarm(getApplicationContext(), time+1);
					executeDueTasks(time);
					Log.logInfo("Stop Schedule Manager", LogCategory.SCHEDULEMANAGER);
					// The service is stopped first; after that the process stays alive only until
					// waitUntilIdle finds no foreground activity and idle gateways.
					stopSelf();
					waitUntilIdle();
				}
			}, "Execute scheduled Macro");
		} catch (Exception ex) {
			Log.logError("Error in Schedule Manager Task", LogCategory.SCHEDULEMANAGER);
			ex.printStackTrace();
		}

		return START_NOT_STICKY;
	}
}
