/*
 * Reads cached board and thread data stored as Windows-31J text for a MachiSite source. Validity
 * checks and the subject and response readers all use that charset. The board menu is parsed as
 * HTML through BoardHtmlParser, and getBoardId returns 0 for every URL.
 */
package app.cache;

import app.source.MachiSite;
import com.gmail.aosoan.util.AoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URL;

public class DatCache extends DataCache {

    @Override
    public boolean isValidBoard(String fileName) {
        return SubjectParser.matchesHeader(fileName, "Windows-31J");
    }

    @Override
    public boolean isValidThread(String fileName) {
        return LineReader.hasTagPairs(fileName, "Windows-31J");
    }

    @Override
    protected BoardParser openSubjectReader(String dataFile) throws FileNotFoundException {
        FileInputStream fis = new FileInputStream(dataFile);
        try {
            // The cast relies on the constructor taking a MachiSite. A checked encoding failure is
            // logged and rethrown unchecked, so callers only handle FileNotFoundException.
            return new BoardHtmlParser(fis, "Windows-31J", (MachiSite) this.site);
        } catch (UnsupportedEncodingException e) {
            AoLog.d(e.toString());
            throw new RuntimeException(e);
        }
    }

    @Override
    protected BaseParser openSubjectFile(File file) throws FileNotFoundException {
        return new SubjectParser(new FileInputStream(file), "Windows-31J");
    }

    @Override
    protected LineReader openResFile(File file) throws FileNotFoundException {
        return new SubjectLineParser(new FileInputStream(file), "Windows-31J");
    }

    protected DatCache(MachiSite site) {
        super(site);
    }

    @Override
    public int getBoardId(URL boardUrl) {
        return 0;
    }
}
