/*
 * Forwards each logging call unchanged to the LogWriter method of the same level, so callers reach
 * the queued, file-backed log through one static entry point. logError and logErrorWithCause both
 * end in LogWriter.logError and differ only in whether a cause is passed.
 */
package ch.cec.ircontrol.log;

import java.io.FileWriter;

/**
 * Static facade that forwards log calls to {@link LogWriter}.
 */
public class Log {
	private static boolean enabled = false;
	private static FileWriter logWriter = null;
	private static int DEFAULT_MAX_LINES = 99;
	private static int FATAL_LEVEL = 5;
	private static int ERROR_LEVEL = 4;
	private static int WARNING_LEVEL = 3;
	private static int INFO_LEVEL = 2;
	private static int DEBUG_LEVEL = 1;
	private static String DATE_PATTERN = "dd.MM.yyyy-HH:mm:ss";
	private static int level = INFO_LEVEL;

	public final static String[] LEVEL_NAMES = { "DEBUG", "INFO", "WARNING", "ERROR", "FATAL", "SYSTEM" };

	public static boolean isEnabled() {
		return enabled;
	}

	public static void close() {
		try {
			if (logWriter != null) {
				logWriter.close();
				logWriter = null;
			}
		} catch (Exception e) {
		}
	}

	public static void logDebug(String message, LogCategory category) {
		LogWriter.logDebug(message, category);
	}

	public static void logInfo(String message, LogCategory category) {
		LogWriter.logInfo(message, category);
	}

	public static void logWarning(String message, LogCategory category) {
		LogWriter.logWarning(message, category);
	}

	public static void logError(String message, LogCategory category) {
		// Passing null makes LogWriter store a plain entry, with no serialized exception after the
		// message.
		LogWriter.logError(message, category, null);
	}

	public static void logErrorWithCause(String message, LogCategory category, Throwable cause) {
		LogWriter.logError(message, category, cause);
	}

	public static void logSystem(String message, LogCategory category) {
		LogWriter.logSystem(message, category);
	}

	/**
	 * Unlike LogWriter.crash, this goes through the normal queue and is written later by the
	 * worker thread; after a FATAL entry is written, LogWriter closes both log files until the
	 * next write reopens them.
	 */
	public static void logFatal(String message, LogCategory category, Throwable throwable) {
		LogWriter.logFatal(message, category, throwable);
	}

}
