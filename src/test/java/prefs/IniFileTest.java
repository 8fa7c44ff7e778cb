/*
 * Round-trips a PrefsStore through IniWriter and IniReader, then checks how IniReader parses
 * lines. Comment lines, blank lines, lines with an empty key and lines without "=" are dropped,
 * while keys and values are trimmed. A missing file reads as an empty store, so the defaults
 * apply.
 */
package prefs;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A thread's .props file: written by IniWriter, read back by IniReader. */
public class IniFileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void propsSurviveAWriteAndARead() throws Exception {
        String path = new File(tmp.getRoot(), "1234.props").getPath();
        PrefsStore store = new PrefsStore();
        store.setInt("lastNumber", 42);
        store.setString("lastModified", "Mon, 14 Dec 2026 01:00:00 GMT");
        // Setting a key twice keeps one entry with the later value, hence 43 and two entries in
        // all.
        store.setInt("lastNumber", 43);
        IniWriter.writeToFile(path, store);

        PrefsStore read = IniReader.open(path);
        assertEquals(43, read.getInt("lastNumber", 0));
        assertEquals("Mon, 14 Dec 2026 01:00:00 GMT", read.getString("lastModified", null));
        assertEquals(2, read.getEntries().size());
    }

    @Test
    public void commentsBlankAndKeylessLinesAreSkippedAndBlanksTrimmed() throws Exception {
        File file = tmp.newFile("x.props");
        // Only "a" survives: "# c" is a comment, "=v" has an empty key and "nokey" has no '='. Its
        // value keeps the inner space but loses the outer ones.
        Files.write(file.toPath(), "# c\n\n=v\nnokey\n  a  =  b c  \n".getBytes(StandardCharsets.UTF_8));
        PrefsStore read = IniReader.open(file.getPath());
        assertEquals(1, read.getEntries().size());
        assertEquals("b c", read.getString("a", null));
        // A missing file gives a store without the key, so the default "d" comes back instead of
        // an exception.
        assertEquals("d", IniReader.open(new File(tmp.getRoot(), "missing").getPath()).getString("a", "d"));
    }
}
