/*
 * Stores board and thread data as Windows-31J text for a Ch2Site source. Board menus are parsed as
 * UTF-8 JSON or as Windows-31J HTML, depending on the file. A finished thread download goes
 * through saveResFile. That method either replaces the stored dat file and records its line count
 * under lastResNo, or appends only the archive notice when the download ends in it without being
 * longer. saveResource appends new lines by building a temporary copy and renaming it over the
 * stored file.
 */
package app.cache;

import app.helpers.JsonFileCheck;
import app.source.Ch2Site;
import app.util.ByteArrayBuilder;
import app.util.ByteLineReader;
import app.util.FileOps;
import com.gmail.aosoan.download.sure.RemoteFile;
import com.gmail.aosoan.util.AoLog;
import prefs.PrefsStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;

public class ShiftJisDatCache extends DataCache {
    
    /**
     * Counts lines to get the response count. A read error mid-file is logged and the lines
     * counted so far are returned, while a failure to close still propagates.
     */
    private int countRecords(String fileName) throws IOException {
        int recordCount = 0;
        FileInputStream fis = null;
        ByteLineReader lineReader = null;
        try {
            fis = new FileInputStream(fileName);
            lineReader = new ByteLineReader(fis, 8192);
            while (lineReader.readLine() != null) {
                recordCount++;
            }
        } catch (IOException e) {
            AoLog.d(e.toString());
        } finally {
            if (lineReader == null) {
                if (fis != null) {
                    fis.close();
                }
            } else {
                lineReader.close();
            }
        }
        return recordCount;
    }

    @Override
    public boolean isReady(String fileName) {
        return SettingsReader.looksLikePropertiesFile(fileName, "Windows-31J");
    }

    @Override
    public boolean isValidBoard(String fileName) {
        return SubjectParser.matchesHeader(fileName, "Windows-31J");
    }

    @Override
    public boolean isValidThread(String fileName) {
        return LineReader.hasTagPairs(fileName, "Windows-31J");
    }

    @Override
    protected BoardParser openSubjectReader(String path) throws FileNotFoundException, UnsupportedEncodingException {
        // JsonFileCheck decides the format: a JSON menu is read as UTF-8 with BbsMenuParser, and
        // anything else as HTML.
        if (JsonFileCheck.isJsonFile(path)) {
            return new BbsMenuParser(new FileInputStream(path), "UTF-8", (Ch2Site) this.site);
        }
        try {
            return new BoardHtmlParser(new FileInputStream(path), "Windows-31J", (Ch2Site) this.site);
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
        return new ResponseReader(new FileInputStream(file), "Windows-31J");
    }

    protected ShiftJisDatCache(Ch2Site site) {
        super(site);
    }

    // Appends the lines of tempDatFile to the stored dat file through a temporary copy.
    @Override
    public synchronized void saveResource(RemoteFile resInfo, String tempDatFile, PrefsStore store) throws IOException {
        // The stored file is named from the URL's directory and getResFileName. The copy is built
        // in the temp directory under a fresh name.
        String datHead = getDirFor(resInfo.getUrl());
        String basicDatFile = datHead + getResFileName(resInfo);
        String tempDir = getTempDir();
        ByteLineReader lineReader = null;
        BufferedOutputStream bos = null;
        String datFile = tempDir + FileOps.createTempName(null);
        FileOutputStream fos = null;
        int resCount;
        try {
            try {
                fos = new FileOutputStream(datFile);
                bos = new BufferedOutputStream(fos, 16384);
                FileInputStream fis = new FileInputStream(basicDatFile);
                try {
                    // The stored file is copied byte for byte first, so the new lines land after
                    // its existing content.
                    byte[] buffer = new byte[8192];
                    while (true) {
                        int len = fis.read(buffer);
                        if (len < 0) {
                            break;
                        }
                        bos.write(buffer, 0, len);
                    }
                } finally {
                    fis.close();
                }
                FileInputStream fis2 = null;
                try {
                    fis2 = new FileInputStream(tempDatFile);
                    lineReader = new ByteLineReader(fis2, false, 8192);
                    resCount = 0;
                    while (true) {
                        ByteArrayBuilder line = lineReader.readLine();
                        if (line == null) {
                            break;
                        }
                        bos.write(line.getBuffer(), 0, line.getSize());
                        // Only lines from the new file are counted: if lastResNo was 100 and 5
                        // lines arrive, it becomes 105.
                        resCount++;
                    }
                } catch (Throwable th) {
                    if (lineReader == null) {
                        if (fis2 != null) {
                            fis2.close();
                        }
                    } else {
                        lineReader.close();
                    }
                    throw th;
                }
                lineReader.close();
                bos.flush();
                // Synced to disk before the rename, so the file that replaces the stored one holds
                // every written byte.
                fos.getFD().sync();
            } catch (Throwable th) {
                if (bos == null) {
                    if (fos != null) {
                        fos.close();
                    }
                } else {
                    bos.close();
                }
                throw th;
            }
            bos.close();
            FileOps.renameFileByPath(datFile, basicDatFile);
        } catch (IOException e) {
            // On any I/O failure the partial copy is removed and tempDatFile is kept.
            FileOps.deleteFile(datFile);
            throw e;
        }
        // tempDatFile is deleted, and the counter and properties are updated, only after the
        // rename has succeeded.
        FileOps.deleteFile(tempDatFile);
        store.setInt("lastResNo", store.getInt("lastResNo", 0) + resCount);
        saveResProps(resInfo, store);
    }

    @Override
    public int getBoardId(URL url) {
        // Returns the same constant for every URL.
        return 1001;
    }

    // A download with no new responses that ends in the archive notice only adds that notice to the stored file.
    @Override
    public synchronized void saveResFile(RemoteFile resInfo, String tempDatFile, PrefsStore store) throws IOException {
        // A download no longer than the recorded count is checked for the archive notice on its
        // last line. With 1000 recorded and 1000 downloaded, a notice leaves the stored file in
        // place and only appends the notice. With 1001 downloaded, the stored file is replaced.
        int resCount = countRecords(tempDatFile);
        int lastResNo = store.getInt("lastResNo", 0);
        FileOutputStream fos = null;
        ByteArrayBuilder lastLine;
        if (resCount <= lastResNo) {
            lastLine = readAll(tempDatFile);
            if (!isHistoryLog(lastLine)) {
                lastLine = null;
            }
        } else {
            lastLine = null;
        }
        String datFile = ensureDirectory(resInfo.getUrl()) + resInfo.fileName;
        if (lastLine == null) {
            // A plain replacement: lastResNo becomes the downloaded line count, even if that is
            // lower than before.
            FileOps.renameFileByPath(tempDatFile, datFile);
            store.setInt("lastResNo", resCount);
            saveResProps(resInfo, store);
            return;
        }
        // If the stored file already ends in the notice, nothing is appended and only the download
        // is deleted. A missing stored file reads as empty, which never counts as a notice.
        if (!isHistoryLog(readAll(datFile))) {
            // The notice is written to its own file and appended by saveResource, which deletes
            // that file on success and raises lastResNo by its one line.
            String noticeFile = getTempDir() + FileOps.createTempName(null);
            try {
                fos = new FileOutputStream(noticeFile);
                fos.write(lastLine.getBuffer(), 0, lastLine.getSize());
                fos.flush();
                fos.getFD().sync();
            } catch (Throwable th) {
                if (fos != null) {
                    fos.close();
                }
                throw th;
            }
            fos.close();
            try {
                saveResource(resInfo, noticeFile, store);
            } catch (IOException e) {
                // The notice file is removed here only when saveResource has failed.
                FileOps.deleteFile(noticeFile);
                throw e;
            }
        }
        FileOps.deleteFile(tempDatFile);
    }

    /**
     * Returns only the last line of the file, because the builder is reset before each line is
     * appended. An empty file gives an empty builder. A read error, including a missing file, is
     * logged and returns whatever was kept.
     */
    private ByteArrayBuilder readAll(String fileName) throws IOException {
        ByteArrayBuilder all = new ByteArrayBuilder();
        FileInputStream fis = null;
        ByteLineReader lineReader = null;
        try {
            try {
                fis = new FileInputStream(fileName);
                lineReader = new ByteLineReader(fis, 8192);
                while (true) {
                    ByteArrayBuilder line = lineReader.readLine();
                    if (line == null) {
                        break;
                    }
                    all.reset(1024);
                    all.append(line.getBuffer(), 0, line.getSize());
                }
            } catch (IOException e) {
                AoLog.d(e.toString());
            }
            return all;
        } finally {
            if (lineReader == null) {
                if (fis != null) {
                    fis.close();
                }
            } else {
                lineReader.close();
            }
        }
    }

    private boolean isHistoryLog(ByteArrayBuilder buffer) {
        try {
            String str = new String(buffer.getBuffer(), 0, buffer.getSize(), "Windows-31J");
            // Needs at least four fields separated by <>. The first must be the fixed poster name,
            // and the fourth must begin with the notice text, leading space included.
            String[] strArr = str.split("<>");
            if (strArr.length < 4) {
                return false;
            }
            String name = strArr[0];
            String close = strArr[3];
            if (!name.equals("5ちゃんねる ★")) {
                return false;
            }
            if (!close.startsWith(" このスレッドは過去ログです")) {
                return false;
            }
            return true;
        } catch (UnsupportedEncodingException e) {
            AoLog.d(e.toString());
            throw new RuntimeException(e);
        }
    }
}
