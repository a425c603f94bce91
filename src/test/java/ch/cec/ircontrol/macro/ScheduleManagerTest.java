package ch.cec.ircontrol.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import ch.cec.ircontrol.AppHost;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.setup.SetupDataManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The macro scheduler: a saved macro task arms an exact wake-up alarm for the service, which runs the macro when it
 * is due.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleManagerTest {

	@Test
	public void savedTaskArmsAnExactAlarmAndTheServiceRunsTheMacroWhenDue() throws Exception {
		AppHost.launch();
		// a macro and a daily task for it, saved as the macro setup saves them
		SetupDataManager setup = SetupDataManager.getInstance();
		// Hands the macro to the setup as an event, so the macro is known before a task refers to
		// it.
		setup.onEvent(evening());
		Calendar due = Calendar.getInstance();
		due.add(Calendar.HOUR_OF_DAY, 2);
		due.set(Calendar.SECOND, 0);
		due.set(Calendar.MILLISECOND, 0);
		ScheduledMacro task = new ScheduledMacro();
		task.setMacro("Evening");
		task.setType(TriggerType.daily);
		task.setTime(due.getTimeInMillis());
		setup.addMacroStep(task);
		// The flags only take effect, including arming the alarm asserted below, once
		// processPendingFlags runs.
		setup.addFlags(8 | 16);
		setup.processPendingFlags();

		// the alarm wakes the service a minute early, exactly, with the time the task is due
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The alarm fires 60 000 ms before the due time: a task due at 20:00:00 wakes the service
		// at 19:59:00.
		assertEquals(due.getTimeInMillis() - 60000, alarm.getTriggerAtMs());
		assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
		Intent wake = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(ScheduleManager.class.getName(), wake.getComponent().getClassName());
		// The intent carries the due time itself, not the wake-up time.
		long time = wake.getLongExtra("Time", 0);
		assertEquals(due.getTimeInMillis(), time);

		final CopyOnWriteArrayList<Event> events = new CopyOnWriteArrayList<Event>();
		EventListener listener = new EventListener() {
			@Override
			public void onEvent(Event event) {
				events.add(event);
			}
		};
		EventDispatcher.addListener(listener);
		try {
			// what the woken service runs at the due time
			Robolectric.buildService(ScheduleManager.class, wake).create().get().executeDueTasks(time);
			long end = System.currentTimeMillis() + 5000;
			// Waits up to 5 s for two events: the macro's sendevent gives blinds=down, then
			// refresh.
			while (events.size() < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
		} finally {
			EventDispatcher.removeListener(listener);
		}
		assertEquals(2, events.size());
		assertEquals("blinds", events.get(0).getProperty());
		assertEquals("down", events.get(0).getValue());
		assertEquals("refresh", events.get(1).getProperty());
	}

	@Test
	public void alarmGoesForTheEarliestTaskAndTheWokenServiceArmsItForTheNext() {
		ControlRegistry registry = ControlRegistry.getInstance();
		// The registry is shared across tests, so earlier tasks are cleared first.
		registry.clearMacroSteps();
		Calendar first = Calendar.getInstance();
		first.add(Calendar.HOUR_OF_DAY, 1);
		first.set(Calendar.SECOND, 0);
		first.set(Calendar.MILLISECOND, 0);
		Calendar second = (Calendar) first.clone();
		second.add(Calendar.MINUTE, 1);
		ScheduledMacro later = new ScheduledMacro();
		later.setMacro("Later");
		later.setType(TriggerType.date);
		later.setTime(second.getTimeInMillis());
		registry.addMacroStep(later);
		ScheduledMacro earlier = new ScheduledMacro();
		earlier.setMacro("Earlier");
		earlier.setType(TriggerType.daily);
		earlier.setTime(first.getTimeInMillis());
		registry.addMacroStep(earlier);
		Context app = RuntimeEnvironment.getApplication();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

		// From time 0 the earliest task wins: the daily one at T, ahead of the dated one at T + 1
		// min.
		ScheduleManager.scheduleAlarm(app, 0);
		assertEquals(first.getTimeInMillis(), wakeTime(alarms));

		// woken for the first task, the service arms the alarm for the one after it before it runs the due ones
		ScheduleManager.scheduleAlarm(app, first.getTimeInMillis() + 1);
		assertEquals(second.getTimeInMillis(), wakeTime(alarms));
		// Past both times, the dated task is spent and the daily one comes back at T + 1 day.
		ScheduleManager.scheduleAlarm(app, second.getTimeInMillis() + 1);
		first.add(Calendar.DATE, 1);
		assertEquals(first.getTimeInMillis(), wakeTime(alarms));
	}

	@Test
	public void alarmInAProcessThatHasLoadedNothingLoadsTheMacrosAndTasks() throws Exception {
		// the macro and its task as the macro setup saved them; the process the alarm starts has loaded nothing
		Calendar due = Calendar.getInstance();
		due.add(Calendar.MINUTE, 1);
		due.set(Calendar.SECOND, 0);
		due.set(Calendar.MILLISECOND, 0);
		ScheduledMacro task = new ScheduledMacro();
		task.setMacro("Evening");
		task.setType(TriggerType.daily);
		task.setTime(due.getTimeInMillis());
		SetupDataManager setup = SetupDataManager.getInstance();
		File dir = new File(IRControlApplication.getFilesDirPath());
		Files.write(new File(dir, "Macros.xml").toPath(), setup.macrosToXml(new Macro[] { evening() }).getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "MacroTasks.xml").toPath(), setup.macroTasksToXml(new ScheduledMacro[] { task }).getBytes(StandardCharsets.UTF_8));
		// Empties the registry, as in a newly started process. Everything must then come from the
		// two files.
		ControlRegistry.getInstance().reset();
		Context app = RuntimeEnvironment.getApplication();

		// The service loads the macros and tasks off the main thread, so the registry is polled
		// for up to 5 s.
		Robolectric.buildService(ScheduleManager.class, new Intent(app, ScheduleManager.class).putExtra("Time", due.getTimeInMillis()))
				.create().startCommand(0, 1);
		try {
			long end = System.currentTimeMillis() + 5000;
			while (ControlRegistry.getInstance().getMacroSteps().length == 0 && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			assertEquals(1, ControlRegistry.getInstance().getMacroSteps().length);
			assertTrue(ControlRegistry.getInstance().findMacro("Evening") != null);
		} finally {
			// the service waits for the due minute before it runs the macro: that wait is not the test's
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if ("Execute scheduled Macro".equals(thread.getName())) {
					thread.interrupt();
				}
			}
		}
	}

	private static Macro evening() throws Exception {
		return new Macro(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
				("<Macro><id>Evening</id><Action type=\"COMMAND\"><command>sendevent</command><argument>blinds</argument>"
						+ "<value>down</value></Action></Macro>").getBytes(StandardCharsets.UTF_8))).getDocumentElement());
	}

	/** The time the one armed alarm is for, checked against its wake-up a minute before. */
	private static long wakeTime(AlarmManager alarms) {
		// Exactly one alarm: arming for the next task replaces the previous alarm instead of
		// adding another.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		long time = shadowOf(alarm.operation).getSavedIntent().getLongExtra("Time", 0);
		// Every alarm must fire 60 000 ms before the time it carries.
		assertEquals(time - 60000, alarm.getTriggerAtMs());
		return time;
	}
}
