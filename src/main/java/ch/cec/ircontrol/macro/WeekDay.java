/*
 * Days of the week, each pairing a display name with its java.util.Calendar day constant. For
 * example, monday.getValue() equals Calendar.MONDAY, which is 2.
 */
package ch.cec.ircontrol.macro;

import java.util.Calendar;

public enum WeekDay {
	monday("Monday", Calendar.MONDAY),
	thuesday("Tuesday", Calendar.TUESDAY),
	wednesday("Wednesday", Calendar.WEDNESDAY),
	thursday("Thursday", Calendar.THURSDAY),
	friday("Friday", Calendar.FRIDAY),
	saturday("Saturday", Calendar.SATURDAY),
	sunday("Sunday", Calendar.SUNDAY);

	private String name;
	private int value;
	
	WeekDay(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int getValue() {
		return value;
	}
	
	public String toString() {
		return name;
	}
}
