/*
 * Handles cached data for a ShitarabaSite source, reading settings, subject lists and responses as
 * EUC_JP text. Board menu parsing and board list loading are not supported and throw
 * UnsupportedOperationException. Stored subjects sit one directory level below the base path, so
 * listBoardDirs walks two levels and refresh prunes category directories it left empty. getBoardId
 * is answered from the settings text read for the URL.
 */
package app.cache;

import app.source.ShitarabaSite;
import app.util.FileOps;
import com.gmail.aosoan.util.AoLog;
import prefs.PrefsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EucJpDatCache extends DataCache {
    
    @Override
    public boolean isReady(String dataFile) {
        return SettingsReader.looksLikePropertiesFile(dataFile, "EUC_JP");
    }

    @Override
    public boolean isValidBoard(String fileName) {
        return SubjectParser.matchesHeader(fileName, "EUC_JP");
    }

    @Override
    public boolean isValidThread(String fileName) {
        return LineReader.hasTagPairs(fileName, "EUC_JP");
    }

    @Override
    protected BoardParser openSubjectReader(String dataFile) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected BaseParser openSubjectFile(File file) throws FileNotFoundException {
        return new SubjectParser(new FileInputStream(file), "EUC_JP");
    }

    @Override
    protected LineReader openResFile(File file) throws FileNotFoundException {
        return new SureParserBase(new FileInputStream(file), "EUC_JP");
    }

    protected EucJpDatCache(ShitarabaSite site) {
        super(site);
    }

    /**
     * Also removes the category directories under basePath that the refresh left empty. A listing
     * error is logged.
     */
    @Override
    protected synchronized void refresh() {
        super.refresh();
        try {
            // Runs after super.refresh() so that directories emptied by it are seen. Names from
            // the listing are appended directly to basePath.
            List boards = FileOps.listFiles(this.basePath);
            Iterator it = boards.iterator();
            while (it.hasNext()) {
                FileOps.deleteEmptyDirectoryByPath(this.basePath + ((String) it.next()));
            }
        } catch (IOException e) {
            AoLog.d(e.toString());
        }
    }

    /**
     * Lists every file two levels below basePath as board code, separator and file name, so a
     * board directory news holding a and b yields news/a and news/b. A listing failure at either
     * level is logged and returns null, discarding the partial list.
     */
    @Override
    protected List listBoardDirs() {
        List subjectFiles = new ArrayList();
        try {
            List boardList = FileOps.listFiles(this.basePath);
            Iterator it = boardList.iterator();
            while (it.hasNext()) {
                String boardCode = (String) it.next();
                try {
                    Iterator it2 = FileOps.listFiles(this.basePath + boardCode + File.separator).iterator();
                    while (it2.hasNext()) {
                        subjectFiles.add(boardCode + File.separator + ((String) it2.next()));
                    }
                } catch (IOException e) {
                    AoLog.d(e.toString());
                    return null;
                }
            }
            return subjectFiles;
        } catch (IOException e2) {
            AoLog.d(e2.toString());
            return null;
        }
    }

    @Override
    public void loadBoardLists(String datFile, PrefsStore store) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getBoardId(URL boardUrl) {
        // Returns 0 when no settings text can be read for the URL.
        SettingsReader setReader = readSettingText(boardUrl);
        if (setReader != null) {
            return setReader.getThreadStopCount();
        }
        return 0;
    }
}
