/*
 * Log calls become LogEntry objects in a shared queue, which one dedicated worker thread drains
 * through writeEntry. Each record is appended to a binary data file, and its start offset is
 * appended as 8 bytes to an index file, so entry n's offset sits at index byte n*8. A record holds
 * an 8-byte timestamp, a 4-byte level, a 4-byte category code, a 1-byte entry type and the message
 * bytes; exception entries add CRLF and a serialized Throwable. The static read helpers decode one
 * record as returned by readEntries. When the index grows past maxLines plus a border, shrinkLog
 * rewrites both files so they keep the newest maxLines entries.
 */
package ch.cec.ircontrol.log;

import android.content.Context;
import android.content.SharedPreferences;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * Threadsafe log writer class. Writes logs to the log file and to System.out if the console log is
 * enabled. Comes with a simple log file shrinker method.
 */
public class LogWriter {
	public static int SYSTEM_LEVEL = 6;
	public static int FATAL_LEVEL = 5;
	public static int ERROR_LEVEL = 4;
	public static int WARNING_LEVEL = 3;
	public static int INFO_LEVEL = 2;
	public static int DEBUG_LEVEL = 1;
	public static String DATE_PATTERN = "dd.MM.yyyy-HH:mm:ss";
	public static String TIME_PATTERN = "HH:mm:ss";
	/**
	 * Stored as byte 16 of each record; readMessage only looks for the CRLF separator when this
	 * byte is ENTRY_TYPE_EXCEPTION.
	 */
	public static byte ENTRY_TYPE_PLAIN = 1;
	public static byte ENTRY_TYPE_EXCEPTION = 2;

	/**
	 * Created lazily by the first enqueue call, under the class lock.
	 */
	private static ThreadPool.DedicatedThread workerThread = null;
	/**
	 * Opened lazily by writeEntry or readEntries; set back to null after a FATAL write, a shrink
	 * or clearLog, so the next access reopens the file.
	 */
	private static RandomAccessFile dataFile = null;
	private static RandomAccessFile indexFile = null;
	private static boolean consoleLogEnabled = false;
	private static LogFilter filter = null;
	/**
	 * Number of newest entries that survive a shrink.
	 */
	private static int maxLines = 10000;
	/**
	 * Token for the acquire/release lock; shrinkLog holds it while it replaces the files.
	 */
	private static Object owner = null;
	private static boolean running = true; // indicates that the thread is running
	/**
	 * Checked in writeEntry, not in enqueue, so entries below this level are still queued and only
	 * dropped when the worker reaches them.
	 */
	private static int minLevel = INFO_LEVEL;
	private static LinkedList<LogEntry> pendingEntries = new LinkedList<LogEntry>();

	/**
	 * Indexed with level - 1, so level 1 gives "DEBUG" and SYSTEM_LEVEL 6 gives "SYSTEM".
	 */
	public final static String[] LEVEL_NAMES = { "DEBUG", "INFO", "WARNING", "ERROR", "FATAL", "SYSTEM" };

	public static int getMinLevel() {
		return minLevel;
	}

	public static void setMinLevel(int minLevel) {
		LogWriter.minLevel = minLevel;
	}

	/**
	 * Keys missing from the "IRControlSettings" preferences keep the current value, except
	 * WriteConsoleLog, which defaults to false.
	 */
	public static void loadSettings(Context context) {
		SharedPreferences settings = context.getSharedPreferences("IRControlSettings", 0);
		setMinLevel(settings.getInt("LogLevel", getMinLevel()));
		setConsoleLog(settings.getBoolean("WriteConsoleLog", false));
		setMaxLines(settings.getInt("LogMaxNoLines", getMaxLines()));
	}

	public static void setFilter(LogFilter filter) {
		LogWriter.filter = filter;
	}

	public static void setConsoleLog(boolean consoleLogEnabled) {
		LogWriter.consoleLogEnabled = consoleLogEnabled;
	}

	public static boolean isConsoleLogEnabled() {
		return consoleLogEnabled;
	}

	public static int getMaxLines() {
		return maxLines;
	}

	public static void setMaxLines(int maxLines) {
		LogWriter.maxLines = maxLines;
	}

	/**
	 * Takes the exclusive log lock for the given owner. Returns false if another owner holds it.
	 */
	public synchronized static boolean acquire(Object owner) {
		// The lock is not reentrant: even the current owner gets false on a second acquire.
		if (LogWriter.owner != null)
			return false;
		LogWriter.owner = owner;
		return true;
	}

	/**
	 * Releases the log lock if the given owner holds it and wakes up the worker thread.
	 */
	public synchronized static boolean release(Object owner) {
		if (LogWriter.owner == owner) {
			LogWriter.owner = null;
			workerThread.interrupt(); // release any waiting threads
			return true;
		} else
			return false;
	}

	/**
	 * If there occurs a fatal error
	 */
	public synchronized static void crash(String message, LogCategory category, Throwable throwable) {
		// Clearing running first makes the worker loop exit, and the fatal entry is written
		// directly on the calling thread, bypassing the queue.
		running = false;
		if (workerThread != null)
			workerThread.interrupt();
		writeEntry(FATAL_LEVEL, category, message, throwable);
	}

	public static void logDebug(String message, LogCategory category) {
		enqueue(DEBUG_LEVEL, category, message, null);
	}

	public static void logInfo(String message, LogCategory category) {
		enqueue(INFO_LEVEL, category, message, null);
	}

	public static void logWarning(String message, LogCategory category) {
		enqueue(WARNING_LEVEL, category, message, null);
	}

	public static void logError(String message, LogCategory category, Throwable throwable) {
		enqueue(ERROR_LEVEL, category, message, throwable);
	}

	public static void logSystem(String message, LogCategory category) {
		enqueue(SYSTEM_LEVEL, category, message, null);
	}

	public static void logFatal(String message, LogCategory category, Throwable throwable) {
		enqueue(FATAL_LEVEL, category, message, throwable);
	}

	/**
	 * The class lock keeps startWorker from running twice; the inner lock on pendingEntries is the
	 * same one the worker takes when it polls.
	 */
	private static synchronized void enqueue(int level, LogCategory category, String message, Throwable throwable) {
		LogEntry entry = new LogEntry(level, category, message, throwable);
		synchronized (pendingEntries) {
			pendingEntries.add(entry);
		}
		if (workerThread == null) {
			startWorker();
		}
		/* Notify the waiting thread */
		workerThread.interrupt();
	}

	/**
	 * Carries the arguments of one log call from enqueue to the worker; the worker reads category
	 * directly because it has no getter.
	 */
	private static class LogEntry {
		private int level;
		private String message;
		private Throwable throwable;
		private LogCategory category;

		public LogEntry(int level, LogCategory category, String message, Throwable throwable) {
			this.level = level;
			this.category = category;
			this.message = message;
			this.throwable = throwable;
		}

		public int getLevel() {
			return level;
		}

		public String getMessage() {
			return message;
		}

		public Throwable getThrowable() {
			return throwable;
		}
	}

	/**
	 * Writes the log entry to the log file and, if enabled, to the console
	 */
	private static synchronized void writeEntry(int level, LogCategory category, String message, Throwable throwable) {
		// minLevel gates both console and file output, while the filter only decides what reaches
		// the console.
		if (level < minLevel)
			return;
		if (consoleLogEnabled) {
			if (filter == null || filter.isLoggable(category, level)) {
				DateFormat format = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
				String date = format.format(new Date());
				String levelStr = LEVEL_NAMES[level - 1];
				String t = null;
				if (throwable != null) {
					/* get exception and its causes */
					Throwable e = throwable;
					t = "";
					while (e != null) {
						t += e.toString() + "\r\n" + StringUtils.stackTraceToString(e.getStackTrace()) + "\r\n";
						if (!e.equals(e.getCause()))
							e = e.getCause(); // stop if the cause refers to itself
						else
							e = null;
					}
				}
				System.out.println(levelStr + ": " + message + (t == null ? "" : "\r\n" + t));
			}
		}
		try {
			IRControlApplication irctlApp = IRControlApplication.getInstance();
			String logfilename = irctlApp.getFilesDirPath() + "log/IRControl.powerlog";
			File logf = new File(logfilename);
			// The log directory and the file are created on first use.
			if (dataFile == null) {
				if (!logf.exists()) {
					logf.getParentFile().mkdirs();
					logf.createNewFile();
				}
				dataFile = new RandomAccessFile(logfilename, "rw");
			}
			// The end of the data file is where this record starts; that position is what gets
			// stored in the index.
			Long off = dataFile.length();
			dataFile.seek(off);

			String indexFilename = irctlApp.getFilesDirPath() + "log/IRControl.powerndx";
			File indexFileF = new File(indexFilename);
			if (indexFile == null) {
				if (!indexFileF.exists()) {
					indexFileF.getParentFile().mkdirs();
					indexFileF.createNewFile();
				}
				indexFile = new RandomAccessFile(indexFilename, "rw");
			}
			// Taken before writing, so idxOff/8 counts the entries that existed before this one.
			long idxOff = indexFile.length();
			indexFile.seek(idxOff);

			// ByteBuffer writes big-endian, which the read helpers rely on: bytes 0–7 are the
			// time, 8–11 the level, 12–15 the category code, 16 the type, and the message starts
			// at 17.
			byte[] tsB = ByteBuffer.allocate(8).putLong(new Date().getTime()).array();
			byte[] levelB = ByteBuffer.allocate(4).putInt(level).array();
			byte[] catB = ByteBuffer.allocate(4).putInt(category.getCode()).array();
			byte entryType = ENTRY_TYPE_PLAIN;
			if (throwable != null) {
				entryType = ENTRY_TYPE_EXCEPTION;
			}
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			bout.write(tsB);
			bout.write(levelB);
			bout.write(catB);
			bout.write(entryType);
			bout.write(message.getBytes());
			if (throwable != null) {
				bout.write("\r\n".getBytes());
				bout.write(serialize(throwable));
			}
			// store the log entry
			dataFile.write(bout.toByteArray());
			// The data is synced before the index entry is written, so a stored offset never
			// refers to data that was not yet flushed.
			dataFile.getFD().sync();

			// store the index entry
			byte[] idx = ByteBuffer.allocate(8).putLong(off).array();
			indexFile.write(idx);
			indexFile.getFD().sync();

			// After a fatal entry both files are closed; the next write reopens them.
			if (FATAL_LEVEL == level) {
				dataFile.close();
				dataFile = null;
				indexFile.close();
				indexFile = null;
			}
			// shrink the log file once it holds more than maxLines plus a border of entries
			int border = maxLines / 3;
			if (border < 1000)
				border = 1000; // at least 1000 entries

			if (idxOff / 8L - border > maxLines)
				shrinkLog();

		} catch (Exception e) {
			e.printStackTrace();
			// ignored
		}
	}

	/**
	 * Uses Java serialization; if writing the object fails, an empty array is stored, and the
	 * record then ends right after its CRLF.
	 */
	private static byte[] serialize(Throwable t) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream oout = new ObjectOutputStream(bout);
			oout.writeObject(t);
			oout.flush();
			byte[] result = bout.toByteArray();
			bout.close();
			return result;
		} catch (Exception e) {
			return new byte[] {};
		}
	}

	/**
	 * The cast to Buffer calls flip through the base class, which keeps the call compatible with
	 * runtimes where only Buffer declares flip.
	 */
	public static Date readTimestamp(byte[] entry) {
		if (entry == null || entry.length < 8)
			return null;
		ByteBuffer j = ByteBuffer.allocate(8).put(entry, 0, 8);
		((Buffer) j).flip();
		long ts = j.getLong();
		return new Date(ts);
	}

	/**
	 * Reads bytes 8–11, which writeEntry fills with the entry's level; returns 0 for a null record
	 * or one shorter than 12 bytes.
	 */
	public static int readPid(byte[] entry) {
		if (entry == null || entry.length < 12)
			return 0;
		ByteBuffer j = ByteBuffer.allocate(8).put(entry, 8, 4);
		((Buffer) j).flip();
		return j.getInt();
	}

	/**
	 * Codes that fromCode does not know, and records too short to hold one, both yield OTHER.
	 */
	public static LogCategory readCategory(byte[] entry) {
		if (entry == null || entry.length < 16)
			return LogCategory.OTHER;
		ByteBuffer j = ByteBuffer.allocate(8).put(entry, 12, 4);
		((Buffer) j).flip();
		return LogCategory.fromCode(j.getInt());
	}

	/**
	 * For exception entries the message ends at the first CRLF after byte 16, e.g. "Timeout" in
	 * bytes 17–23 with CR at 24 gives length 7; a message that itself contains CRLF is cut there.
	 */
	public static String readMessage(byte[] entry) {
		if (entry == null || entry.length < 19)
			return "";
		int firstEOL = -1;
		int t = readEntryType(entry);
		if (ENTRY_TYPE_EXCEPTION == t) {
			// find first occurrence of \r\n
			for (int i = 17; i < entry.length; i++) {
				if (entry[i] == (byte) 10 && entry[i - 1] == (byte) 13) {
					firstEOL = i - 1;
					break;
				}
			}
		}
		if (firstEOL == -1)
			return new String(entry, 17, entry.length - 17);
		return new String(entry, 17, firstEOL - 17);
	}

	/**
	 * Records too short to hold byte 16 are treated as plain.
	 */
	public static int readEntryType(byte[] entry) {
		if (entry == null || entry.length < 17)
			return ENTRY_TYPE_PLAIN;
		return entry[16];
	}

	/**
	 * Runs on the enqueue path under the class lock; the filter is loaded only after the worker
	 * has been started.
	 */
	public static void startWorker() {
		workerThread = ThreadPool.createDedicatedThread("Log Processor");
		workerThread.runTask(new Runnable() {
			public void run() {
				while (true) {
					// Entries are written one per pass without sleeping while the queue is
					// non-empty; the 5-second sleep only happens once the queue is drained.
					if (pendingEntries.size() > 0) {
						LogEntry entry = null;
						synchronized (pendingEntries) {
							entry = pendingEntries.pollFirst();
						}
						// Once crash has cleared running, the loop ends and the worker writes no
						// further entries from the queue.
						if (!running) { // Do not write more entries if the log is finished (crashed)
							break;
						}
						writeEntry(entry.getLevel(), entry.category, entry.getMessage(), entry.getThrowable());
					}
					/* Check pending entries again to avoid timing problems */
					if (pendingEntries.size() == 0) {
						ThreadPool.sleepMillis(5000);
					}
				}
			}
		});
		initFilter();
	}

	/**
	 * A filter that fails to load leaves the current one in place, which is null unless setFilter
	 * was called, so every entry is shown on the console.
	 */
	private static void initFilter() {
		LogFilter f = new LogFilter();
		if (f.loadFilter()) {
			filter = f;
		}
	}

	/**
	 * Runs on the worker thread from inside writeEntry, which holds the class lock; a fresh token
	 * makes acquire fail if anyone else holds the log lock.
	 */
	private static void shrinkLog() {
		long start = new Date().getTime();
		boolean success = true;
		Object mySource = new Object();
		if (!acquire(mySource))
			return;
		try {
			// Handles are closed so the files can be deleted and renamed; writeEntry reopens them
			// afterwards.
			if (indexFile != null) {
				indexFile.close();
				indexFile = null;
			}
			if (dataFile != null) {
				dataFile.close();
				dataFile = null;
			}
			IRControlApplication irctlApp = IRControlApplication.getInstance();
			String logfilename = irctlApp.getFilesDirPath() + "log/IRControl.powerlog";
			if (!(new File(logfilename)).exists())
				return;

			irctlApp = IRControlApplication.getInstance();
			String source = irctlApp.getFilesDirPath() + "log/IRControl.powerlog";
			source += ".new";
			File s = new File(source);
			// A leftover .new file from an earlier shrink is deleted before a new one is built.
			if (s.exists())
				s.delete();

			irctlApp = IRControlApplication.getInstance();
			String indexfilename = irctlApp.getFilesDirPath() + "log/IRControl.powerndx";
			if (!(new File(indexfilename)).exists())
				return;

			irctlApp = IRControlApplication.getInstance();
			String indexSource = irctlApp.getFilesDirPath() + "log/IRControl.powerndx";
			indexSource += ".new";
			s = new File(indexSource);
			if (s.exists())
				s.delete();

			// rebuild the index with offsets relative to the first kept entry
			RandomAccessFile iIn = new RandomAccessFile(indexfilename, "r");
			RandomAccessFile iOut = new RandomAccessFile(indexSource, "rw");
			byte[] buf8 = new byte[8];

			// Example: with 13335 entries and maxLines 10000, idxIdx is 3335, reading starts at
			// byte 26680, and startPos is that entry's data offset.
			int idxEntries = (int) (iIn.length() / 8L);

			// start index
			int idxIdx = idxEntries - maxLines;
			long idxPos = idxIdx * 8;
			iIn.seek(idxPos);
			iIn.readFully(buf8);
			ByteBuffer j = ByteBuffer.allocate(8).put(buf8);
			((Buffer) j).flip();

			long startPos = j.getLong();
			iIn.seek(idxPos);
			j = ByteBuffer.allocate(8);
			// Holds 1024 offsets; each kept offset is rebased by subtracting startPos, so the
			// first kept entry gets offset 0.
			ByteBuffer m = ByteBuffer.allocate(8192);
			while (idxIdx < idxEntries) {
				iIn.readFully(buf8);
				// read the offset from the initial index
				j.put(buf8);
				((Buffer) j).flip();

				long locStartPos = j.getLong();
				((Buffer) j).flip();

				long diff = locStartPos - startPos;
				m.putLong(diff);
				// When the buffer is full, it is written and flipped, which puts the position back
				// to 0 so the next 1024 offsets overwrite it.
				if (m.remaining() == 0) {
					// persist to the new index file
					iOut.write(m.array());
					((Buffer) m).flip();
				}
				idxIdx++;
			}
			if (m.position() > 0) {
				// persist the rest
				byte[] mb = m.array();
				int mar = m.position();
				iOut.write(mb, 0, mar);
			}
			iIn.close();
			iOut.close();

			// copy the kept entries of the data file
			RandomAccessFile d = new RandomAccessFile(logfilename, "r");
			iOut = new RandomAccessFile(source, "rw");

			// Only the data from the first kept record onward is copied, in 1 KB chunks.
			d.seek(startPos);
			byte[] buf = new byte[1024];
			int ret = 0;
			while ((ret = d.read(buf)) != -1) {
				try {
					iOut.write(buf, 0, ret);

				} catch (Exception e) {
					e.printStackTrace();
					// abort the shrink, the original files are kept
					throw e;
				}
			}
			d.close();
			iOut.close();
			// The index is replaced before the data file, each by deleting the old file and
			// renaming the .new file over it.
			File old = new File(indexfilename);
			old.delete();
			old = new File(indexfilename);
			File nw = new File(indexSource);
			nw.renameTo(old);

			old = new File(logfilename);
			old.delete();
			old = new File(logfilename);
			nw = new File(source);
			nw.renameTo(old);
		} catch (Throwable t) {
			t.printStackTrace();
			success = false;
		}
		// Releasing the lock also interrupts the worker; the success message is queued as an
		// ordinary INFO entry.
		release(mySource);
		if (success)
			logInfo("Logfile shrinked in " + Long.toString(new Date().getTime() - start) + " milliseconds",
					LogCategory.CORE);
	}

	/**
	 * offset is an entry number, not a byte position; an index past the end makes readFully throw,
	 * and the method then returns an empty array.
	 */
	public static synchronized byte[] readEntries(int offset) {
		try {
			IRControlApplication irctlApp = IRControlApplication.getInstance();
			String indexFilename = irctlApp.getFilesDirPath() + "log/IRControl.powerndx";
			File indexF = new File(indexFilename);
			if (indexFile == null) {
				if (!indexF.exists()) {
					// index file isn't there
					return new byte[] {};
				}
				indexFile = new RandomAccessFile(indexFilename, "rw");
			}
			long length = indexFile.length();
			// locate the entry index position from the index file
			long seekPos = offset * 8;
			indexFile.seek(seekPos);
			byte[] buf8 = new byte[8];
			indexFile.readFully(buf8);

			ByteBuffer j = ByteBuffer.allocate(8).put(buf8);
			((Buffer) j).flip();
			long first = j.getLong();

			int nextLength = -1;

			// if there's a next entry, calculate the bytes to read from the main log file
			if (seekPos + 8 < length) {
				indexFile.readFully(buf8);
				j = ByteBuffer.allocate(8).put(buf8);
				((Buffer) j).flip();
				long second = j.getLong();
				nextLength = (int) (second - first);
			}

			irctlApp = IRControlApplication.getInstance();
			String logfilename = irctlApp.getFilesDirPath() + "log/IRControl.powerlog";
			File f = new File(logfilename);
			if (dataFile == null) {
				if (!f.exists()) {
					// log file isn't there
					return new byte[] {};
				}
				dataFile = new RandomAccessFile(logfilename, "rw");
			}

			dataFile.seek(first);
			byte[] result = new byte[nextLength == -1 ? (int) (dataFile.length() - first) : nextLength];
			dataFile.readFully(result);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			// ignored
		}
		return new byte[] {};
	}

	/**
	 * Closing the handles first lets the files be deleted; the next write recreates both files,
	 * starting from entry 0.
	 */
	public static synchronized void clearLog() {
		try {
			if (dataFile != null) {
				dataFile.close();
				dataFile = null;
			}
			if (indexFile != null) {
				indexFile.close();
				indexFile = null;
			}
			IRControlApplication irctlApp = IRControlApplication.getInstance();
			String logfilename = irctlApp.getFilesDirPath() + "log/IRControl.powerlog";
			File f = new File(logfilename);
			if (f.exists())
				f.delete();
			irctlApp = IRControlApplication.getInstance();
			String indexfilename = irctlApp.getFilesDirPath() + "log/IRControl.powerndx";
			File ff = new File(indexfilename);
			if (ff.exists())
				ff.delete();
		} catch (Exception e) {
			e.printStackTrace();
			// ignored
		}
	}

	/**
	 * Each entry has exactly one 8-byte index slot, so the count is the index length divided by 8;
	 * any error yields 0.
	 */
	public static synchronized int getEntryCount() {
		try {
			IRControlApplication irctlApp = IRControlApplication.getInstance();
			String indexfilename = irctlApp.getFilesDirPath() + "log/IRControl.powerndx";
			File ff = new File(indexfilename);
			if (indexFile == null) {
				if (!ff.exists()) {
					return 0;
				}
				indexFile = new RandomAccessFile(indexfilename, "rw");
			}
			return Long.valueOf((indexFile.length() / 8L)).intValue();
		} catch (Exception e) {
		}
		return 0;
	}
}
