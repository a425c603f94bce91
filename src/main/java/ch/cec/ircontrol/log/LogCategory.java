/*
 * Lists the categories a log entry can carry, each with a display label and a numeric code that
 * LogWriter stores as four bytes in every record; fromCode maps a stored code back to its
 * constant.
 */
package ch.cec.ircontrol.log;

import java.util.Arrays;
import java.util.Comparator;

public enum LogCategory {
	NETWORK("Network", 1),
	GATEWAYCOMM("Gateway Communication", 2),
	FILESYSTEM("File System", 3),
	ACTION("Action", 4),
	CONFIGURATION("Configuration", 5),
	RENDERING("Page Rendering", 6),
	EVENT("Event Manager", 7),
	UI("User Interface", 8),
	WIDGET("Layout Control", 9),
	APPLICATION("IRControl Application", 10),
	REMOTEVIEW("Removeview", 11),
	SCHEDULEMANAGER("Schedule Manager", 12),
	THREADPOOL("Thread Pool", 13),
	CORE("IRControl Core", 14),
	
	/**
	 * Code 0 also serves as the fallback for any stored code that matches no other constant.
	 */
	OTHER("Other", 0);

	String label;
	int code;

	private LogCategory(String label, int code) {
		this.label = label;
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Linear scan over all constants; an unknown code such as 99 yields OTHER rather than null.
	 */
	public static LogCategory fromCode(int code) {
		for (LogCategory cat : values()) {
			if (cat.getCode() == code)
				return cat;
		}
		return OTHER;
	}
	
	/**
	 * values() returns a fresh array on each call, so sorting it leaves the enum order untouched;
	 * String.compareTo is case-sensitive, e.g. "Action" sorts before "Event Manager".
	 */
	public static LogCategory[] valuesSortedByLabel() {
		LogCategory[] cats = LogCategory.values();
		Arrays.sort(cats, new Comparator<LogCategory>() {
			public int compare(LogCategory arg0, LogCategory arg1) {
				return arg0.getLabel().compareTo(arg1.getLabel());
			}
		});
		return cats;
	}
}
