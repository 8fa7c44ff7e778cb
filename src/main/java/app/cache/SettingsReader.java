/*
 * Serves two separate jobs. Static methods sniff whether a stream or file looks like key=value
 * properties text, and the file variant opens the file and delegates to the stream check. Instance
 * getters read fixed keys from the PrefsStore given at construction and return a default when a
 * key is absent.
 */
package app.cache;

import com.gmail.aosoan.util.AoLog;
import prefs.PrefsStore;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SettingsReader
{
    protected final PrefsStore prefs;

    SettingsReader(final PrefsStore prefs)
    {
        this.prefs = prefs;
    }

    /**
     * True only if every character is an ASCII letter, digit or underscore; an empty string passes
     * because the loop never runs.
     */
    private static boolean isIdentifier(final String s)
    {
        final int n = s.length();
        for (int i = 0; i < n; i++)
        {
            final char ch = s.charAt(i);
            if (('A' <= ch && ch <= 'Z') ||	('a' <= ch && ch <= 'z') ||
                ('0' <= ch && ch <= '9') ||	ch == '_')
            {
                continue;
            }

            return false;
        }

        return true;
    }

    /**
     * Looks at no more than the first 8 lines and returns true at the first line whose text before
     * its first '=' is an identifier once trimmed. Lines without '=' are skipped, unless they
     * contain '<', which ends the scan with false; for example, "# note" followed by "name = x"
     * gives true, while a first line "<root>" gives false. End of input or a read error also gives
     * false.
     */
    public static boolean looksLikeProperties(final InputStream in, final String enc)
    {
        InputStreamReader insRead = null;
        BufferedReader reader = null;

        try
        {
            insRead = new InputStreamReader(in, enc);
            reader = new BufferedReader(insRead);

            // A line such as "a b=c" has '=' but a non-identifier key, so it does not decide the
            // result and the scan moves on.
            for (int i = 0; i < 8; i++)
            {
                final String line = reader.readLine();
                if (line == null) {
                    break;
                }

                final int pos = line.indexOf('=');
                if (pos < 0) {
                    if (line.indexOf('<') >= 0) {
                        break;
                    }

                    continue;
                }

                if (isIdentifier(line.substring(0, pos).trim())) {

                    return true;
                }
            }
        }
        catch (final IOException e)
        {
            AoLog.logError(e.toString());
            return false;
        }
        finally
        {
            // Closing the BufferedReader also closes the wrapped reader and the caller's stream.
            // The InputStreamReader is closed directly only when the BufferedReader was never
            // created.
            if (reader != null)
            {
                try {
                    reader.close();
                } catch (final IOException e) {
                    AoLog.logError(e.toString());
                }
            }
            else
            if (insRead != null)
            {
                try {
                    insRead.close();
                } catch (final IOException e) {
                    AoLog.logError(e.toString());
                }
            }
        }

        return false;
    }

    static boolean looksLikePropertiesFile(final String filename, final String encoding)
    {
        FileInputStream fin = null;
        try
        {
            // A file that cannot be opened is logged and reported as false, the same as a file
            // that does not look like properties.
            fin = new FileInputStream(filename);

            return looksLikeProperties(fin, encoding);
        }
        catch (final IOException e)
        {
            AoLog.logError(e.toString());
        }
        finally
        {
            if (fin != null)
            {
                try {
                    fin.close();
                } catch (final IOException e) {
                    AoLog.logError(e.toString());
                }
            }
        }

        return false;
    }

    public String getBbsBeId() {
        // Null when BBS_BE_ID is not set.
        return prefs.getString("BBS_BE_ID", null);
    }

    public int getThreadStopCount() {
        // 0 when BBS_THREAD_STOP is not set.
        return prefs.getInt("BBS_THREAD_STOP", 0);
    }

    public String getNoNameName() {
        return prefs.getString("BBS_NONAME_NAME", null);
    }
}
