/*
 * Writes a crash log for an uncaught exception, then, through finally even if that write throws,
 * passes the same thread and throwable to the default handler captured at class initialization,
 * when one existed.
 */
package crash;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
// --- class variables ---------------------------------------------------------
	private static final Thread.UncaughtExceptionHandler defaultHandler =
		Thread.getDefaultUncaughtExceptionHandler();

// --- interface method <Thread.UncaughtExceptionHandler> ----------------------
	@Override
	public void uncaughtException(final Thread thread, final Throwable ex)
	{
		try {
			CrashReport.writeCrashLog(thread, ex);
		}
		finally {
			if (defaultHandler != null)
				{ defaultHandler.uncaughtException(thread, ex); }
		}
	}
}
