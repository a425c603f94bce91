package ch.cec.ircontrol.macro;

import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.ValueSource;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.w3c.dom.Node;

/**
 * A macro task: runs a macro at a fixed date, daily, on a weekday or on a day of the month, or
 * polls a temperature sensor every few minutes and runs the macro while the temperature is out of
 * its limits (optionally only within a time limitation). Times count to the minute.
 */
public class ScheduledMacro {
	private String macro;
	private TriggerType type = TriggerType.empty;
	/**
	 * Time of day for repeating tasks, a full timestamp for a fixed date, and the start of the
	 * time limitation for temperature tasks.
	 */
	private Long time2;
	private Long timeTo;
	private WeekDay weekday;
	/**
	 * 0 means unset. toXml omits it, and matchesDay never matches it.
	 */
	private int dayOfMonth;
	private TriggerType timeLimit = TriggerType.empty;
	private Float tempLow;
	private Float tempHigh;
	private int interval;
	private String gateway;

	// runtime data not saved
	private SetupMode setup;

	public ScheduledMacro() {
	}

	/**
	 * Reads a &lt;MacroTask&gt; node as toXml writes it; values that are missing or do not parse
	 * keep their defaults.
	 */
	public ScheduledMacro(Node node) {
		// One try covers all values, so the first value that fails to parse leaves it and every
		// later value at its default.
		try {
			macro = XmlUtils.getAttribute(node, "macro");
			String value = XmlUtils.getAttribute(node, "type");
			if (!StringUtils.isEmpty(value)) type = TriggerType.valueOf(value);
			value = XmlUtils.getAttribute(node, "time");
			if (!StringUtils.isEmpty(value)) time2 = Long.parseLong(value);
			value = XmlUtils.getAttribute(node, "timeTo");
			if (!StringUtils.isEmpty(value)) timeTo = Long.parseLong(value);
			value = XmlUtils.getAttribute(node, "weekday");
			if (!StringUtils.isEmpty(value)) weekday = WeekDay.valueOf(value);
			value = XmlUtils.getAttribute(node, "dayOfMonth");
			if (!StringUtils.isEmpty(value)) dayOfMonth = Integer.parseInt(value);
			value = XmlUtils.getAttribute(node, "timeLimit");
			if (!StringUtils.isEmpty(value)) timeLimit = TriggerType.valueOf(value);
			value = XmlUtils.getAttribute(node, "tempLow");
			if (!StringUtils.isEmpty(value)) tempLow = Float.parseFloat(value);
			value = XmlUtils.getAttribute(node, "tempHigh");
			if (!StringUtils.isEmpty(value)) tempHigh = Float.parseFloat(value);
			value = XmlUtils.getAttribute(node, "interval");
			if (!StringUtils.isEmpty(value)) interval = Integer.parseInt(value);
			gateway = XmlUtils.getAttribute(node, "gateway");
		} catch (Exception ex) {
			Log.logErrorWithCause("Error while reading Macro Task " + macro, LogCategory.CONFIGURATION, ex);
		}
	}

	public String toXml(String prefix) {
		String ret = prefix + "<MacroTask>\n\r";
		ret += prefix + "\t<macro>" + macro + "</macro>\n\r";
		ret += prefix + "\t<type>" + type.name() + "</type>\n\r";
		if (time2 != null) ret += prefix + "\t<time>" + time2 + "</time>\n\r";
		if (timeTo != null) ret += prefix + "\t<timeTo>" + timeTo + "</timeTo>\n\r";
		if (weekday != null) ret += prefix + "\t<weekday>" + weekday.name() + "</weekday>\n\r";
		if (dayOfMonth > 0) ret += prefix + "\t<dayOfMonth>" + dayOfMonth + "</dayOfMonth>\n\r";
		// The time limitation, limits, interval and gateway are written only for temperature
		// tasks, so other types lose them on a write and read.
		if (TriggerType.temperature.equals(type)) {
			ret += prefix + "\t<timeLimit>" + timeLimit.name() + "</timeLimit>\n\r";
			if (tempLow != null) ret += prefix + "\t<tempLow>" + tempLow + "</tempLow>\n\r";
			if (tempHigh != null) ret += prefix + "\t<tempHigh>" + tempHigh + "</tempHigh>\n\r";
			ret += prefix + "\t<interval>" + interval + "</interval>\n\r";
			if (gateway != null) ret += prefix + "\t<gateway>" + gateway + "</gateway>\n\r";
		}
		ret += prefix + "</MacroTask>\n\r";
		return ret;
	}

	private static long startOfMinute(long time) {
		// Truncates to the whole minute, e.g. 125500 becomes 120000.
		return time - time % 60000;
	}

	/**
	 * The given day at the hour and minute of time.
	 */
	private static Calendar atTimeOfDay(Calendar day, long time) {
		// Hour and minute are read in the default time zone, the same zone as day.
		Calendar t = GregorianCalendar.getInstance();
		t.setTimeInMillis(time);
		Calendar result = (Calendar) day.clone();
		result.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
		result.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		return result;
	}

	private boolean matchesDay(TriggerType dayType, Calendar day) {
		if (TriggerType.weekday.equals(dayType)) {
			// weekday.getValue() must follow the Calendar.DAY_OF_WEEK numbering.
			return weekday != null && day.get(Calendar.DAY_OF_WEEK) == weekday.getValue();
		} else if (TriggerType.monthday.equals(dayType)) {
			// A day such as 31 matches only months that have it.
			return day.get(Calendar.DAY_OF_MONTH) == dayOfMonth;
		} else if (TriggerType.date.equals(dayType)) {
			Calendar date = GregorianCalendar.getInstance();
			// Callers must ensure time2 is not null, or unboxing throws.
			date.setTimeInMillis(time2);
			return date.get(Calendar.YEAR) == day.get(Calendar.YEAR) && date.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
		}
		// daily, and any type without a rule, matches every day.
		return true;
	}

	/**
	 * The first execution at or after from, to the minute. A fixed date returns its time even when
	 * it has passed; a task that never runs returns 0.
	 */
	public long nextExecution(Date from) {
		// Rounds up to the next whole minute: 07:30:00.000 stays, 07:30:00.001 becomes 07:31.
		long start = startOfMinute(from.getTime() + 59999);
		if (TriggerType.temperature.equals(type)) {
			return nextPoll(start);
		}
		if (time2 == null || TriggerType.empty.equals(type)) {
			return 0;
		}
		if (TriggerType.date.equals(type)) {
			// Not compared with start; isDueAt needs the exact minute of the date.
			return startOfMinute(time2);
		}
		Calendar day = GregorianCalendar.getInstance();
		day.setTimeInMillis(start);
		// A day of the month exists at least once within 12 months, a weekday within 7 days
		for (int i = 0; i < 400; i++) {
			if (matchesDay(type, day)) {
				Calendar candidate = atTimeOfDay(day, time2);
				// On the first day the time may already be before start; the loop then moves to
				// the next matching day.
				if (candidate.getTimeInMillis() >= start) {
					return candidate.getTimeInMillis();
				}
			}
			day.add(Calendar.DATE, 1);
		}
		return 0;
	}

	/**
	 * The next poll of a temperature task: every interval minutes of the day, within the time
	 * limitation when there is one.
	 */
	private long nextPoll(long start) {
		// An interval of 0 or below polls every minute; 15 gives 900000 ms.
		long step = Math.max(interval, 1) * 60000L;
		Calendar day = GregorianCalendar.getInstance();
		day.setTimeInMillis(start);
		for (int i = 0; i < 400; i++) {
			Calendar midnight = (Calendar) day.clone();
			midnight.set(Calendar.HOUR_OF_DAY, 0);
			midnight.set(Calendar.MINUTE, 0);
			midnight.set(Calendar.SECOND, 0);
			midnight.set(Calendar.MILLISECOND, 0);
			long from = midnight.getTimeInMillis();
			long to = from + 24 * 3600000L - 1;
			// A time limitation without a start time polls the whole day.
			boolean limited = !TriggerType.empty.equals(timeLimit) && time2 != null;
			if (limited) {
				if (!matchesDay(timeLimit, day)) {
					day.add(Calendar.DATE, 1);
					continue;
				}
				from = atTimeOfDay(midnight, time2).getTimeInMillis();
				if (timeTo != null) {
					to = atTimeOfDay(midnight, timeTo).getTimeInMillis();
				}
			}
			long candidate = Math.max(start, from);
			// Polls align to multiples of step from midnight, not to the window start. With a 15
			// min interval and a window from 07:10 (430 min), 430 % 15 = 10, so the first poll is
			// 07:15.
			long offset = (candidate - midnight.getTimeInMillis()) % step;
			if (offset != 0) {
				candidate += step - offset;
			}
			// A window already passed, or a timeTo before time2, skips the day.
			if (candidate <= to) {
				return candidate;
			}
			day.add(Calendar.DATE, 1);
		}
		return 0;
	}

	/**
	 * True when this task has an execution in the minute of time.
	 */
	public boolean isDueAt(long time) {
		long minute = startOfMinute(time);
		// A fixed date in the past returns its own time, so it is due only in that minute.
		return nextExecution(new Date(minute)) == minute;
	}

	/**
	 * Other tasks always run. A temperature task runs when its sensor reads lower than the lower
	 * or higher than the upper limit; without a reading it does not run.
	 */
	public boolean isTemperatureOk() {
		if (!TriggerType.temperature.equals(type)) {
			return true;
		}
		// The gateway is looked up by name on every check.
		Gateway gw = ControlRegistry.getInstance().findGateway(gateway);
		if (!(gw instanceof ValueSource)) {
			Log.logWarning("Temperature sensor " + gateway + " not found", LogCategory.SCHEDULEMANAGER);
			return false;
		}
		Float level = ((ValueSource) gw).getLevel();
		if (level == null) {
			return false;
		}
		// A reading equal to a limit does not run the task. Without both limits the task never
		// runs.
		return (tempLow != null && level < tempLow) || (tempHigh != null && level > tempHigh);
	}

	private String formatTime(Long time) {
		return time == null ? "" : new SimpleDateFormat("HH:mm").format(new Date(time));
	}

	/**
	 * When the task runs, for example "Monday 07:30".
	 */
	public String describe() {
		if (TriggerType.temperature.equals(type)) {
			String text = "";
			if (tempLow != null) text += "< " + tempLow + " ";
			if (tempHigh != null) text += "> " + tempHigh + " ";
			return text + "(" + gateway + ")";
		}
		return describeDay(type) + formatTime(time2);
	}

	private String describeDay(TriggerType dayType) {
		if (TriggerType.date.equals(dayType) && time2 != null) {
			return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(time2)) + " ";
		} else if (TriggerType.weekday.equals(dayType) && weekday != null) {
			return weekday.getName() + " ";
		} else if (TriggerType.monthday.equals(dayType)) {
			return "Day " + dayOfMonth + " ";
		} else if (TriggerType.daily.equals(dayType)) {
			return "Daily ";
		}
		return "";
	}

	/**
	 * The time limitation and poll interval of a temperature task; empty for other tasks.
	 */
	public String describeRange() {
		if (!TriggerType.temperature.equals(type)) {
			return "";
		}
		// Shows the stored interval, even where nextPoll uses at least one minute.
		String text = "every " + interval + " min";
		if (!TriggerType.empty.equals(timeLimit)) {
			text += ", " + describeDay(timeLimit) + formatTime(time2) + " - " + formatTime(timeTo);
		}
		return text;
	}

	public MacroScheduleEditor createTask() {
		return new MacroScheduleEditor(this);
	}

	public String getMacro() {
		return macro;
	}

	public void setMacro(String macro) {
		this.macro = macro;
	}

	public TriggerType getType() {
		return type;
	}

	public void setType(TriggerType type) {
		this.type = type;
	}

	public Long getTime() {
		return time2;
	}

	public void setTime(Long time2) {
		this.time2 = time2;
	}

	public Long getTimeTo() {
		return timeTo;
	}

	public void setTimeTo(Long timeTo) {
		this.timeTo = timeTo;
	}

	public WeekDay getWeekday() {
		return weekday;
	}

	public void setWeekday(WeekDay weekday) {
		this.weekday = weekday;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public TriggerType getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit(TriggerType timeLimit) {
		this.timeLimit = timeLimit;
	}

	public Float getTempLow() {
		return tempLow;
	}

	public void setTempLow(Float tempLow) {
		this.tempLow = tempLow;
	}

	public Float getTempHigh() {
		return tempHigh;
	}

	public void setTempHigh(Float tempHigh) {
		this.tempHigh = tempHigh;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public SetupMode getSetup() {
		return setup;
	}

	public void setSetup(SetupMode setup) {
		this.setup = setup;
	}
}
