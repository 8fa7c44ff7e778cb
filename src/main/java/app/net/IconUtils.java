package app.net;

import com.gmail.aosoan.util.AoLog;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class IconUtils {
	/**
	 * Returns null when the text is not a URL.
	 */
	public static URL toUrl(String link)
	{
		// Only the syntax and a known protocol are checked; nothing is fetched.
		try {
			return new URL(link);
		} catch ( MalformedURLException e ) {
			AoLog.logError( e.toString() );
			return null;
		}
	}
}
