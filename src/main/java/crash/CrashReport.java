/*
 * Builds crash logs in a "crash" directory and keeps that directory tidy. init must run first: it
 * resolves the directory, prunes older logs down to the two newest, clears the crash marker left
 * by the previous run and loads the package info. writeCrashLog runs under the class lock and
 * writes one timestamped file per crash. The file holds device, package, memory and thread
 * details, the stack trace with its causes and the trace history; it is synced to disk and then
 * the marker file is left behind. cleanup repeats the pruning on demand.
 */
package crash;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;

import com.gmail.aosoan.ciisaa.App;
import com.gmail.aosoan.util.AoLog;

import app.base.StoragePaths;
import app.util.CharBuilder;
import app.util.FileOps;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CrashReport
{
// --- inner class -------------------------------------------------------------
	private static class LastModifiedComparator implements Comparator
	{
		public LastModifiedComparator() {}

		/**
		 * Orders files oldest first by modification time; equal times compare as 0, so the stable
		 * Collections.sort keeps their input order.
		 */
		public int compareLastModified(final File file1, final File file2)
		{
			final long value1 = file1.lastModified();
			final long value2 = file2.lastModified();

			// noinspection UseCompareMethod
			if (value1 == value2) {
				return 0;
			}
			return ((value1 < value2)? -1: 1);
		}

		// Comparator クラスの抽象メソッドの実装
		@Override
		public int compare(Object obj1, Object obj2)
		{
			// Raw Comparator: any element that is not a File fails this cast with
			// ClassCastException.
			final File file1 = (File) obj1;
			final File file2 = (File) obj2;
			return compareLastModified(file1, file2);
		}
	}

// --- class variables ---------------------------------------------------------
	private static String  logDir;
	/**
	 * Set by init and read by writeCrashLog for the package name and version lines, so init must
	 * run before a crash is logged.
	 */
	private static PackageInfo packageInfo;

	/**
	 * Reused on every crash; getMemoryInfo fills it in place instead of allocating during a crash.
	 */
	private final static ActivityManager.MemoryInfo memoryInfo =
		new ActivityManager.MemoryInfo();

	/**
	 * Process-wide counter added to log names, so two logs created in the same millisecond still
	 * get distinct names.
	 */
	private final static AtomicInteger logCounter = new AtomicInteger();

	/**
	 * Shared scratch buffer for newLogFileName and writeCrashLog; reuse relies on writeCrashLog
	 * being synchronized, which also covers its own newLogFileName call.
	 */
	private final static CharBuilder logBuffer = new CharBuilder(256);

// --- create crashed marker ---------------------------------------------------
	private static void createCrashMarker()
	{
		// The empty file "crashed" in the log directory flags that a crash log was written;
		// writeCrashLog creates it and the next init removes it.
		final String fname = logDir + "crashed";
		final File fi = new File(fname);
		if (fi.exists()) return;

		try {
			// Opening in "rw" mode creates the empty file; nothing is written to it.
			final RandomAccessFile rnf = new RandomAccessFile(fi, "rw");
			rnf.close();
		}
		catch (IOException ex) {
			AoLog.logError(ex.toString());
		}
	}

// --- delete crash marker -----------------------------------------------------
	private static boolean deleteCrashMarker()
	{
		final String fname = logDir + "crashed";
		final File fi = new File(fname);
		boolean deleted = false;
		// The result reports whether a marker from an earlier run was present.
		if (fi.exists()) {
			fi.delete();
			deleted = true;
		}
		return deleted;
	}

// --- init (crash report) -----------------------------------------------------
	public static void init()
	{
		// Old logs and the crash marker can only exist if the directory was already there.
		final boolean makeDir = prepareLogDirectory();
		if (!makeDir) {
			pruneOldLogs();
			deleteCrashMarker();
		}
		// getPackageInfo with flags 0 fetches the basic package record; a missing package becomes
		// an unchecked exception, so init fails rather than leaving packageInfo null.
		final Context context = App.getInstance();
		final String pkg = context.getPackageName();

		try {
			final PackageManager manager = context.getPackageManager();
			packageInfo = manager.getPackageInfo(pkg, 0);
		}
		catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

// --- list log files ----------------------------------------------------------
	private static File[] listLogFiles()
	{
		final FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name)
			{
				// Only names ending in ".log" count, so the extensionless "crashed" marker is
				// never listed or pruned.
				return name.endsWith(".log");
			}
		};
		final File dir = new File(logDir);
		return dir.listFiles(filter);
	}

// --- newLogFileName ----------------------------------------------------------
	private static String newLogFileName()
	{
		final CharBuilder buffer = logBuffer;
		buffer.clear();
		// Hex milliseconds, a dash, the counter: at 1000000 ms with counter 1 the name is
		// "f4240-1.log".
		buffer.append(Long.toString(System.currentTimeMillis(), 16))
			.appendChar('-')
			.appendInt(logCounter.incrementAndGet()).append(".log");
		return buffer.toString();
	}

// --- prune old logs ----------------------------------------------------------
	private static void pruneOldLogs()
	{
		final File[] fileList = listLogFiles();
		final int nfiles = fileList.length;
		// Two or fewer logs are kept as they are.
		if (nfiles <= 2) return;

		final List sorted = sortByModified(fileList);
		// The list is oldest first, so with 5 logs count is 3 and the three oldest are deleted,
		// leaving the two newest.
		final int count = sorted.size() - 2;
		for (int n = 0; n < count; n++) {
			final File fi = (File) sorted.get(n);
			fi.delete();
		}
	}

// --- cleanup -----------------------------------------------------------------
	public static void cleanup()
	{
		// Same two-newest rule as init, without touching the crash marker.
		pruneOldLogs();
	}

// --- write crash log ---------------------------------------------------------
	static synchronized void writeCrashLog(
		final Thread thread, final Throwable ex)
	{
		final String platform = "Android";

		// logDir ends with a separator, so the new name is appended directly.
		final String filepath = logDir + newLogFileName();
		PrintWriter writer = null;
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(filepath);
			writer = new PrintWriter(stream);
			final CharBuilder buffer = logBuffer;
			buffer.clear();
			// Locale.US keeps digits ASCII whatever the device locale; Z appends the numeric zone
			// offset such as +0900.
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
			final String dateTime = sdf.format(new Date());
			buffer.append("Date: ").append(dateTime);
			writer.println(buffer.toString());
			writer.println("Platform: " + platform);

			buffer.clear(); buffer.append("DEVICE: "); buffer.append(Build.DEVICE);
			writer.println(buffer.toString());

			buffer.clear(); buffer.append("MODEL: "); buffer.append(Build.MODEL);
			writer.println(buffer.toString());

			buffer.clear(); buffer.append("VERSION.SDK: ");
			buffer.append(Build.VERSION.SDK);
			writer.println(buffer.toString());

			buffer.clear(); buffer.append("packageName: ");
			// Reads packageInfo set by init.
			buffer.append(packageInfo.packageName);
			writer.println(buffer.toString());

			buffer.clear(); buffer.append("versionCode: ");
			buffer.appendInt(packageInfo.versionCode);
			writer.println(buffer.toString());

			buffer.clear(); buffer.append("versionName: ");
			buffer.append(packageInfo.versionName);
			writer.println(buffer.toString());

			final Runtime rt = Runtime.getRuntime();
			// Byte counts are divided by 1024 with truncation: 8388608 bytes prints as 8192KB.
			final String totalMem = Long.toString(rt.totalMemory() /1024);
			final String freeMem  = Long.toString(rt.freeMemory()  /1024);
			buffer.clear(); buffer.append("Runtime Memory: total=");
			buffer.append(totalMem); buffer.append("KB, free=");
			buffer.append(freeMem); buffer.append("KB");
			writer.println(buffer.toString());

			final String nmtSize =
				Long.toString(Debug.getNativeHeapSize() / 1024);
			final String nmtAllocated =
				Long.toString(Debug.getNativeHeapAllocatedSize() / 1024);
			final String nmtFree =
				Long.toString(Debug.getNativeHeapFreeSize() / 1024);
			buffer.clear(); buffer.append("Native Heap: size=");
			buffer.append(nmtSize); buffer.append("KB, allocated=");
			buffer.append(nmtAllocated); buffer.append("KB, free=");
			buffer.append(nmtFree); buffer.append("KB");
			writer.println(buffer.toString());

			final Context context = App.getInstance();
			final ActivityManager actMgr = (ActivityManager)
				context.getSystemService(Context.ACTIVITY_SERVICE);
			// availMem is the system-wide available memory and lowMemory the system's low-memory
			// flag, both as of this call.
			actMgr.getMemoryInfo(memoryInfo);
			final long availMem = memoryInfo.availMem / 1024;
			final String sAvailMem = Long.toString(availMem);
			final String lowMemory = (memoryInfo.lowMemory? "true": "false");
			buffer.clear(); buffer.append("MemoryInfo: availMem=");
			buffer.append(sAvailMem); buffer.append("KB, lowMemory=");
			buffer.append(lowMemory);
			writer.println(buffer.toString());

			// thread id in hexadecimal
			buffer.clear(); buffer.append("Thread Id: ");
			// Printed in base 16: thread id 26 prints as 1a.
			buffer.appendLongRadix(thread.getId(), 16);
			writer.println(buffer.toString());

			// stack trace
			writer.println("Stack Trace:");
			// toString gives the exception class and message, the same first line printStackTrace
			// prints.
			writer.println(ex.toString());
			writeStackTrace(ex, writer);

			// trace log
			writer.println("Trace Log:");
			// Dumps AoLog's history into the same writer, after the stack trace.
			AoLog.getHistory().dump(writer);

			// flush moves the PrintWriter's buffered text into the stream, then sync forces it
			// onto the storage device so the log survives if the process ends right afterwards.
			writer.flush();
			final FileDescriptor fd = stream.getFD();
			fd.sync();
		}
		catch (IOException ioe) {
			final String et = ioe.toString();
			AoLog.logError(et);
		}
		finally {
			// Without a writer only the raw stream may need closing; closing the writer also
			// closes the stream. The marker is created whenever the writer was built, even if a
			// later step threw.
			if (writer == null) {
				if (stream != null) {
					try { stream.close(); }
					catch (IOException ioex) { AoLog.logError(ioex.toString()); }
				}
			}
			else {
				writer.close();
				createCrashMarker();
			}
		}
	}

// --- prepare log directory ---------------------------------------------------
	private static boolean prepareLogDirectory()
	{
		final String appPath = StoragePaths.getFilesPath();
		// logDir keeps a trailing separator so callers can append file names directly.
		final String logDirPath = appPath + "crash" + File.separator;

		File logFolder = new File(logDirPath);
		boolean makeDir = false;
		if (!logFolder.exists()) {
			try {
				// Failure to create the directory is fatal: it is logged and rethrown unchecked.
				FileOps.makeDirectories(logFolder);
				makeDir = true;
			}
			catch (IOException ex1) {
				AoLog.logError(ex1.toString());
				throw new RuntimeException(ex1);
			}
		}
		// logDir is set whether the directory was found or created; true is returned only when it
		// was created.
		logDir = logDirPath;
		return makeDir;
	}

// --- sort by lastModified ----------------------------------------------------
	private static List sortByModified(final File[] aryFile)
	{
		final List list =  new ArrayList();
		// Copies the array into a mutable list so it can be sorted in place.
		Collections.addAll(list, aryFile);

		Collections.sort(list, new LastModifiedComparator());
		return list;
	}

// --- write stack trace -------------------------------------------------------
	private static void writeStackTrace(
		final Throwable ex, final PrintWriter writer)
	{
		String errorClassName;
		String errorFileName;
		String errorMethodName;
		int errorLineNum;

		// Writes the trace in the style of Throwable#printStackTrace().
		final StackTraceElement[] stackElement = ex.getStackTrace();
		int n, bound;
		final int nelements = stackElement.length;
		for (bound = nelements, n = 0; n < bound; n++) {
			errorClassName = stackElement[n].getClassName();
			errorFileName = stackElement[n].getFileName();
			errorLineNum = stackElement[n].getLineNumber();

			errorMethodName = stackElement[n].getMethodName();

			// Each frame prints like "    at Foo.run(Foo.java:42)".
			writer.print("    at ");
			writer.print(errorClassName);
			writer.print('.');
			// An empty method name prints "?" with no parenthesised location.
			if (errorMethodName.length() <= 0) {
				errorMethodName = "?";
				writer.print(errorMethodName);
			}
			else {
				writer.print(errorMethodName);
				writer.print('(');
				// Native frames show "(Native Method)" in place of file and line.
				if (stackElement[n].isNativeMethod()) {
					writer.print("Native Method");
				}
				else {
					if (errorFileName == null) {
						errorFileName = "??";
					}
					writer.print(errorFileName);
					writer.print(':');
					// A null file name prints "??"; a negative line number prints "???" after the
					// colon, as in "Foo.java:???".
					if (errorLineNum >= 0) {
						writer.print(errorLineNum);
					}
					else {
						errorFileName = "???";
						writer.print(errorFileName);
					}
				}
				writer.print(')');
			}
			writer.println();
		}

		// Causes are written recursively, each after a "Caused by:" line, until getCause returns
		// null.
		final Throwable subject = ex.getCause();
		if (subject != null) {
			writer.print("Caused by: " );
			writer.println(subject.toString());
			writeStackTrace(subject, writer);
		}
	}
}
