/*
 * Checks when a macro task next runs and whether it is due at a given instant, for weekday,
 * day-of-month, daily and temperature tasks, and for a task written to XML and read back. Every
 * time comes from at(), fixed local times in 2030, so weekdays and month lengths are known. The
 * tests need only ScheduledMacro and DOM parsing, with no Android runtime.
 */
package ch.cec.ircontrol.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

/**
 * When a macro task is due: its day rule, its minute, the polls of a temperature task, and the schedule as the
 * tasks file keeps it.
 */
public class ScheduledMacroTest {

	/** Local time of the given day (2030), hour and minute. */
	private static long at(int month, int day, int hour, int minute) {
		// clear() first zeroes the seconds and milliseconds, so at(1, 1, 7, 30) is exactly
		// 07:30:00.000 and not the current second.
		Calendar c = Calendar.getInstance();
		c.clear();
		// Calendar months are zero-based, hence month - 1.
		c.set(2030, month - 1, day, hour, minute);
		return c.getTimeInMillis();
	}

	private static ScheduledMacro task(TriggerType type, long time) {
		ScheduledMacro task = new ScheduledMacro();
		task.setMacro("Wake up");
		task.setType(type);
		task.setTime(time);
		return task;
	}

	@Test
	public void weekdayTaskIsDueOnItsDayInItsMinuteOnly() {
		ScheduledMacro monday = task(TriggerType.weekday, at(1, 1, 7, 30));
		monday.setWeekday(WeekDay.monday);
		// 2 January 2030 is a Wednesday: the next Monday is the 7th
		assertEquals(at(1, 7, 7, 30), monday.nextExecution(new Date(at(1, 2, 12, 0))));
		// 40 seconds into the due minute still counts as due; the next minute and the next day's
		// same minute do not.
		assertTrue(monday.isDueAt(at(1, 7, 7, 30) + 40000));
		assertFalse(monday.isDueAt(at(1, 7, 7, 31)));
		assertFalse(monday.isDueAt(at(1, 8, 7, 30)));
	}

	@Test
	public void dayOfMonthTaskSkipsMonthsWithoutThatDay() {
		ScheduledMacro last = task(TriggerType.monthday, at(1, 1, 18, 0));
		last.setDayOfMonth(31);
		// February 2030 has 28 days, so from 1 February the next 31st is in March.
		assertEquals(at(3, 31, 18, 0), last.nextExecution(new Date(at(2, 1, 0, 0))));
	}

	@Test
	public void dailyTaskPastItsMinuteRunsTheNextDay() {
		ScheduledMacro daily = task(TriggerType.daily, at(1, 1, 6, 0));
		// One millisecond past 06:00 is already too late, so the next run is the following day.
		assertEquals(at(1, 2, 6, 0), daily.nextExecution(new Date(at(1, 1, 6, 0) + 1)));
		// At 05:59:30 the run is still ahead the same day.
		assertEquals(at(1, 1, 6, 0), daily.nextExecution(new Date(at(1, 1, 5, 59) + 30000)));
	}

	@Test
	public void temperatureTaskPollsEveryIntervalWithinItsTimeLimit() {
		ScheduledMacro heating = task(TriggerType.temperature, at(1, 1, 8, 0));
		heating.setTimeTo(at(1, 1, 10, 0));
		heating.setTimeLimit(TriggerType.daily);
		heating.setInterval(15);
		// Before the 08:00 start the first poll is 08:00.
		assertEquals(at(1, 2, 8, 0), heating.nextExecution(new Date(at(1, 2, 7, 0))));
		// At 08:01 the next poll is one 15-minute interval on, 08:15.
		assertEquals(at(1, 2, 8, 15), heating.nextExecution(new Date(at(1, 2, 8, 1))));
		// After the 10:00 limit polling moves to the next day's 08:00.
		assertEquals(at(1, 3, 8, 0), heating.nextExecution(new Date(at(1, 2, 10, 1))));
	}

	@Test
	public void savedTaskReadsBackTheSameSchedule() throws Exception {
		ScheduledMacro saved = task(TriggerType.weekday, at(1, 1, 7, 30));
		saved.setWeekday(WeekDay.friday);
		String xml = "<Items>" + saved.toXml("\t") + "</Items>";
		// The task's XML is a MacroTask element, wrapped in Items so it parses as one document;
		// the first MacroTask is read back.
		ScheduledMacro read = new ScheduledMacro(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement().getElementsByTagName("MacroTask").item(0));
		assertEquals("Wake up", read.getMacro());
		assertEquals(saved.describe(), read.describe());
		// 4 January 2030 is the first Friday after Wednesday 2 January.
		assertEquals(at(1, 4, 7, 30), read.nextExecution(new Date(at(1, 2, 0, 0))));
	}
}
