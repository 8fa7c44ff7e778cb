/*
 * Keeps the on-disk logs for each board site under a per-site base directory: board lists, each
 * board's subject and setting files, each thread's data file, and the .props sidecar files that
 * hold read positions, abnormal response numbers and opr markers. The static side holds one cache
 * per site id, 1 to 4, and lazily loaded JSON stores for board profiles, BBS profiles, thread
 * ("sure") profiles and favorites, all shared by every instance. initCaches must run before
 * getCacheByType and the getCacheFor* lookups return anything but null. Most writes go to a
 * temporary file under getTempDir and are then moved over the target, deleting the temporary file
 * on failure. refresh, reached through flushAll, prunes thread files absent from the thread
 * profiles and subject files of boards absent from the board profiles.
 */
package app.cache;

import com.gmail.aosoan.ciisaa.boardlists.BoardList;
import com.gmail.aosoan.ciisaa.favorites.RootFolder;
import com.gmail.aosoan.download.sure.RemoteFile;
import com.gmail.aosoan.download.sure.ThreadItem;
import com.gmail.aosoan.download.sure.ThreadList;
import com.gmail.aosoan.subjects.SubjectInfo;
import com.gmail.aosoan.subjects.SubjectList;
import com.gmail.aosoan.subjects.ThreadRecord;
import com.gmail.aosoan.util.AoLog;

import app.json.JsonException;
import app.source.BoardSite;
import app.source.Ch2Site;
import app.source.MachiSite;
import app.source.OutsideSite;
import app.source.ShitarabaSite;
import app.source.SiteRegistry;
import app.state.StateList;
import app.util.ByteArrayBuilder;
import app.util.ByteLineReader;
import app.util.FileOps;
import app.util.TextUtil;
import prefs.IniReader;
import prefs.IniWriter;
import prefs.PrefsStore;
import app.helpers.DottedNumbers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * ログファイルを扱うクラス
 */
public abstract class DataCache {
    /**
     * One cache per site id: the first holds id 1, the second id 2, and so on. createCaches fills
     * them and getCacheByType reads them.
     */
    private static DataCache firstCache;
    private static DataCache secondCache;
    private static DataCache thirdCache;
    private static DataCache fourthCache;
    
    /**
     * Board profiles store, loaded from boardProfiles.json on the first getBoardProfilesData call
     * and cleared by resetCaches. The three stores below follow the same lazy pattern.
     */
    private static SubjectListStore boardProfiles;
    private static BbsProfileStore bbsProfiles;
    private static RootFolder favorites;
    private static BoardStore sureProfiles;
    
    /**
     * One board directory as scanned by listCacheEntries. keys holds the distinct leading-digit
     * prefixes of its file names, and hasPlainFile is true when some file name does not start with
     * a digit.
     */
    protected static class DirEntry {
        final String dirName;
        final boolean hasPlainFile;
        final List keys;
        
        DirEntry(String dir, boolean hasFile, List keyList) {
            dirName = dir;
            hasPlainFile = hasFile;
            keys = keyList;
        }
    }

    
    /**
     * Site root with a trailing separator, e.g. appDir + "name" + separator. Every board directory
     * is resolved beneath it.
     */
    protected String basePath;
    protected final BoardSite site;
    protected BoardList boardLists;
    /**
     * Set to null by the constructor and not read by any method shown here.
     */
    protected String fileListing;

    /**
     * Removes the board-level files (subject, setting and subject-abn files, plus every
     * opr-*.props marker) from subjectDir, which must end with a separator. It returns the result
     * of deleting the directory when it is empty, so refresh can tell the whole board directory is
     * gone.
     */
    private synchronized boolean deleteSubjectFiles(String subjectDir) {
        String subjectProps = subjectDir + "subject.props";
        String subjectText = subjectDir + "subject.txt";
        String settingProps = subjectDir + "setting.props";
        String settingText = subjectDir + "setting.txt";
        String subjectAbnProps = subjectDir + "subject-abn.props";
        // The opr file list is taken before any delete. It is null when the directory cannot be
        // listed, and then only the fixed names are deleted.
        List oprList = listOprFiles(subjectDir);
        FileOps.delete(subjectProps);
        FileOps.delete(subjectText);
        FileOps.delete(settingProps);
        FileOps.delete(settingText);
        FileOps.delete(subjectAbnProps);
        if (oprList != null) {
            for (String path : (List<String>) oprList) {
                FileOps.delete(path);
            }
        }
        return FileOps.deleteEmptyDirectoryByPath(subjectDir);
    }

    /**
     * Writes favorites only when they are marked modified. commit runs only after the move
     * succeeds, so a failed save leaves them modified for the next try.
     */
    public static synchronized void saveFavorites() throws IOException {
        if (favorites == null || !favorites.isModified()) {
            return;
        }
        String outPath = getDataDir() + "favorites.json";
        String tempDirPath = getTempDir();
        String tempFilePath = FileOps.tempName("fav");
        String tempFile = tempDirPath + tempFilePath;
        boolean success = false;
        
        try {
            FavoritesStore.save(tempFile, favorites);
            FileOps.move(tempFile, outPath);
            success = true;
            favorites.commit();
        } catch (IOException e) {
            AoLog.logError(e.toString());
            throw e;
        } finally {
            if (!success) {
                FileOps.delete(tempFile);
            }
        }
    }

    /**
     * Loads bbsProfiles.json into the store on first use. Later calls return the same cached
     * object until resetCaches clears the field.
     */
    public static synchronized StateList getBbsProfilesData() {
        if (bbsProfiles != null) {
            return bbsProfiles.getCache();
        } else {
            String dataDir = getDataDir();
            String filePath = dataDir + "bbsProfiles.json";
            bbsProfiles = new BbsProfileStore();
            bbsProfiles.load(filePath);
            return bbsProfiles.getCache();
        }
    }

    /**
     * Collects cache keys from the plain files in one board directory. Example: "1234.dat" and
     * "1234-abn.props" both give the key "1234", which is added only once. "subject.txt" starts
     * with a non-digit and only sets hasPlainFile. A name made only of digits is used whole.
     */
    private DirEntry listCacheEntries(String boardName) {
        String dirPath = basePath + boardName + File.separator;
        List keys = new ArrayList();
        HashMap seen = new HashMap();
        File dir = new File(dirPath);
        boolean hasPlainFile = false;
        
        File[] files = dir.listFiles();
        
        for (File f : files) {
            if (!f.isDirectory()) {
                String name = f.getName();
                int len = name.length();
                int i = 0;
                for (; i < len; ++i) {
                    char ch = name.charAt(i);
                    if (ch < '0' || '9' < ch) {
                        break;
                    }
                }
                // i == 0 means the first character is not a digit, so the file belongs to the
                // board and not to a thread.
                if (i == 0) {
                    hasPlainFile = true;
                } else {
                    if (i != len) {
                        name = name.substring(0, i);
                    }
                    // The seen map removes duplicate keys while keeping the order of first
                    // appearance in keys.
                    if (seen.get(name) == null) {
                        keys.add(name);
                        seen.put(name, name);
                    }
                }
            }
        }
        return new DirEntry(boardName, hasPlainFile, keys);
    }

    /**
     * One DirEntry per board subdirectory. It is empty when listBoardDirs fails and returns null.
     */
    private List listAllEntries() {
        List result = new ArrayList();
        List boardList = listBoardDirs();
        if (boardList != null) {
            for (String board : (List<String>) boardList) {
                result.add(listCacheEntries(board));
            }
        }
        return result;
    }

    /**
     * Builds the set of keys for threads that are still tracked, in the form "dir" + separator +
     * file name before its last '.' (char code 46). Example: dir "news" with "1234.dat" gives
     * "news/1234" on a '/' system. dirList must match sureList by index, as refresh builds it.
     */
    private HashMap buildKeySet(List sureList, List dirList) {
        int count = sureList.size();
        HashMap keyMap = new HashMap();
        for (int i = 0; i < count; i++) {
            ThreadItem sureItem = (ThreadItem) sureList.get(i);
            int dotIndex = sureItem.fileName.lastIndexOf(46);
            String fileName = sureItem.fileName;
            if (dotIndex >= 0) {
                fileName = fileName.substring(0, dotIndex);
            }
            String key = ((String) dirList.get(i)) + File.separator + fileName;
            keyMap.put(key, key);
        }
        return keyMap;
    }

    /**
     * Deletes the data file and every sidecar of one thread: the post, read-state, abn and opr
     * props files, each named from fileName by the name helpers. It returns true only when
     * basePath was then empty and got removed.
     */
    private synchronized boolean deleteThreadFiles(String basePath, String resFileName, String fileName) {
        String postPropsPath = basePath + getPostPropsName(fileName);
        String propsPath = basePath + getPropsName(fileName);
        String resPath = basePath + resFileName;
        String abnPropsPath = basePath + getAbnPropsName(fileName);
        String oprPropsPath = basePath + getOprPropsName(fileName);
        
        FileOps.delete(postPropsPath);
        FileOps.delete(propsPath);
        FileOps.delete(resPath);
        FileOps.delete(abnPropsPath);
        FileOps.delete(oprPropsPath);
        
        return FileOps.deleteEmptyDirectoryByPath(basePath);
    }

    /**
     * Reads the number in front of the first '<' on a data line. Example: "57<>name<>..." gives
     * 57. It returns 0 when no '<' exists, when the prefix holds a non-digit, or when the number
     * does not fit a short ("40000" is logged and gives 0).
     */
    private int parseResNo(byte[] data, int length) {
        int digitEnd = 0;
        short resNo = 0;
        
        while (digitEnd < length && data[digitEnd] != '<') {
            digitEnd++;
        }
        
        if (digitEnd < length) {
            String prefix = new String(data, 0, digitEnd);
            if (TextUtil.isDigits(prefix)) {
                try {
                    resNo = Short.parseShort(prefix);
                } catch (NumberFormatException e) {
                    AoLog.logError(e.toString());
                }
            }
        }
        
        return resNo;
    }

    /**
     * Builds one cache per site registry id, each with its own subclass, and casts the looked-up
     * site to the type that subclass expects. Ids 1 to 4 here match the cases of getCacheByType.
     */
    private static void createCaches() {
        Ch2Site ch2Site = (Ch2Site) SiteRegistry.findById(1);
        firstCache = new ShiftJisDatCache(ch2Site);
        MachiSite machiSite = (MachiSite) SiteRegistry.findById(2);
        secondCache = new DatCache(machiSite);
        ShitarabaSite shitarabaSite = (ShitarabaSite) SiteRegistry.findById(3);
        thirdCache = new EucJpDatCache(shitarabaSite);
        OutsideSite outsideSite = (OutsideSite) SiteRegistry.findById(4);
        fourthCache = new ReadOnlyDatCache(outsideSite);
    }

    /**
     * Derives basePath from the application directory and the site name, and creates it when
     * missing. A failure to create it is logged and rethrown unchecked, so no cache exists without
     * its directory.
     */
    protected DataCache(BoardSite boardSite) {
        this.site = boardSite;
        String appDir = getAppDir();
        String siteName = boardSite.name;
        this.basePath = appDir + siteName + File.separator;
        
        File baseDir = new File(this.basePath);
        if (!baseDir.exists()) {
            try {
                FileOps.makeDirs(baseDir);
            } catch (IOException e) {
                AoLog.logError(e.toString());
                throw new RuntimeException(e);
            }
        }
        
        this.fileListing = null;
    }

    /**
     * Subclasses open a board-list source file for parsing. loadBoardLists passes a local file
     * path here.
     */
    protected abstract BoardParser openSubjectReader(String filePath) throws FileNotFoundException, UnsupportedEncodingException;

    /**
     * Returns full paths of the "opr-*.props" files directly in subjectDir, or null when the
     * directory cannot be listed. subjectDir must end with a separator because names are appended
     * to it as they are.
     */
    private List listOprFiles(String subjectDir) {
        List oprFiles = null;
        File dir = new File(subjectDir);
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        oprFiles = new ArrayList();
        for (File f : files) {
            if (!f.isDirectory()) {
                String name = f.getName();
                if (name.startsWith("opr-") && name.endsWith(".props")) {
                    String fullPath = subjectDir + f.getName();
                    oprFiles.add(fullPath);
                }
            }
        }
        return oprFiles;
    }

    /**
     * Opens an INI-style props file. Any IOException is logged and rethrown as a RuntimeException,
     * so callers get a store or an exception, never null from this helper.
     */
    private PrefsStore readProps(String directory, String fileName) {
        String path = directory + fileName;
        PrefsStore props = null;
        try {
            props = IniReader.open(path);
        } catch (IOException e) {
            AoLog.logError(e.toString());
            throw new RuntimeException(e);
        }
        return props;
    }

    public static void initCaches() {
        createCaches();
    }

    protected static synchronized String getAppDir() {
        return LogDirectory.getBbsDir();
    }

    /**
     * The base class always answers false. Subclasses may override it.
     */
    public boolean isReady(String lastModified) {
        return false;
    }

    /**
     * Fills outList with the response numbers that have an "opr-N.props" marker. A list already
     * cached on the record is copied and returned at once. Otherwise the board directory is
     * scanned: "opr-1234.props" gives 1234 (4 characters of "opr-" and 6 of ".props" are cut), and
     * names that do not parse are skipped. The outList object itself is then stored on the record
     * as its cache.
     */
    public synchronized void listOprNos(ThreadRecord record, List outList) {
        outList.clear();
        List postList = record.getPosts();
        if (postList != null) {
            outList.addAll(postList);
            return;
        }
        String path = getDirFor(record.getUrl());
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.isDirectory()) {
                    String name = f.getName();
                    if (name.startsWith("opr-") && name.endsWith(".props")) {
                        String resStr = name.substring(4, name.length() - 6);
                        long resNo;
                        try {
                            resNo = Long.parseLong(resStr);
                        } catch (NumberFormatException ex) {
                            continue;
                        }
                        outList.add(resNo);
                    }
                }
            }
        }
        record.setPosts(outList);
    }

    /**
     * Name of the thread's data file inside its board directory. Subclasses may override it, and
     * every read, write and delete of the data file goes through it.
     */
    protected String getResFileName(RemoteFile thread) {
        return thread.fileName;
    }

    /**
     * Returns null for a null thread or an unreadable data file. Reading starts at startRes using
     * the subclass reader, which is always closed. An IOException is logged and turned into
     * ReadResult(1, null) instead of being thrown.
     */
    public synchronized ReadResult readResponse(RemoteFile thread, int startRes) {
        ReadResult result;
        if (thread == null) {
            return null;
        }
        String dir = getDirFor(thread.getUrl());
        String fileName = getResFileName(thread);
        String fullPath = dir + fileName;
        File file = new File(fullPath);
        if (!file.canRead()) {
            return null;
        }
        try {
            LineReader reader = openResFile(file);
            AoLog.logDebug(reader.getClass().getSimpleName());
            try {
                result = reader.readResponses(startRes);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            AoLog.logError(e.toString());
            result = new ReadResult(1, null);
        }
        return result;
    }

    protected abstract LineReader openResFile(File file) throws FileNotFoundException;

    /**
     * Reads the thread's read-state props (the getPropsName sidecar). A missing or unreadable file
     * surfaces as the RuntimeException from readProps.
     */
    public synchronized PrefsStore readThreadProps(RemoteFile thread) {
        if (thread == null) {
            return null;
        }
        String dir = getDirFor(thread.getUrl());
        String propsName = getPropsName(thread.fileName);
        return readProps(dir, propsName);
    }

    protected String getPropsName(String key) {
        return DottedNumbers.getPrefixBeforeDot(key) + ".props";
    }

    /**
     * Appends the values stored under sure_0, sure_1, ... in subject-abn.props to outList. It
     * stops at the first missing key or value 0, so a stored 0 ends the list. outList is not
     * cleared first.
     */
    public synchronized void readSureNos(SubjectInfo thread, List outList) {
        if (thread == null) {
            return;
        }
        String dir = getDirFor(thread.getUrl());
        String fileName = "subject-abn.props";
        String fullPath = dir + fileName;
        PrefsStore props = null;
        int index = 0;
        long sureNo;
        try {
            props = IniReader.open(fullPath);
            while ((sureNo = props.getLong("sure_" + index, 0L)) != 0L) {
                outList.add(sureNo);
                index++;
            }
        } catch (IOException e) {
            AoLog.logError(e.toString());
            throw new RuntimeException(e);
        }
    }

    /**
     * Reverses deleteRes: when the "opr-N.props" marker exists, it is renamed back to the thread's
     * "-opr.props" name and the thread's number is removed from the cached posts of the matching
     * board record. It does nothing when the marker is absent.
     */
    public synchronized void deleteOprFile(RemoteFile thread) throws IOException {
        String dir = getDirFor(thread.getUrl());
        String oprName = getOprName(thread.fileName);
        String oprPath = dir + oprName;
        File oprFile = new File(oprPath);
        if (!oprFile.exists()) {
            return;
        }
        String extName = getOprPropsName(thread.fileName);
        String extPath = dir + extName;
        File extFile = new File(extPath);
        FileOps.renameFile(oprFile, extFile);
        ThreadRecord record = getBoardProfilesData().findByName(thread.getFolder());
        if (record != null) {
            List posts = record.getPosts();
            if (posts != null) {
                posts.remove(DottedNumbers.parseLeadingLong(thread.fileName));
            }
        }
    }

    protected String getOprPropsName(String key) {
        return DottedNumbers.getPrefixBeforeDot(key) + "-opr.props";
    }

    public abstract int getBoardId(URL url);

    /**
     * Returns null when the board directory does not exist. Otherwise it wraps setting.txt opened
     * as a props file, and a read failure is rethrown unchecked.
     */
    public synchronized SettingsReader readSettingText(URL url) {
        String dir = getDirFor(url);
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            return null;
        }
        String fullPath = dir + "setting.txt";
        SettingsReader reader = null;
        PrefsStore props = null;
        try {
            props = IniReader.open(fullPath);
            reader = new SettingsReader(props);
        } catch (IOException e) {
            AoLog.logError(e.toString());
            throw new RuntimeException(e);
        }
        return reader;
    }

    /**
     * Maps a URL to its board directory under basePath, with a trailing separator. The getClass()
     * call throws a NullPointerException at this point when the site returns no directory name,
     * before any path is built.
     */
    protected String getDirFor(URL url) {
        String siteName = this.site.getBoardDirectory(url);
        siteName.getClass();
        return this.basePath + siteName + File.separator;
    }

    /**
     * Silently does nothing when either argument is null. Otherwise it writes setting.props
     * through the temp-and-move helper.
     */
    public synchronized void saveSettingProps(URL url, PrefsStore props) throws IOException {
        if (url == null || props == null) {
            return;
        }
        String dir = getDirFor(url);
        String name = "setting.props";
        writePropsFile(dir, name, props);
    }

    // Writes through a temporary file that is then moved into place.
    private void writePropsFile(String directory, String fileName, PrefsStore props) throws IOException {
        String targetPath = directory + fileName;
        String tempDir = getTempDir();
        String tempPrefix = FileOps.tempName("props");
        String tempPath = tempDir + tempPrefix;
        boolean success = false;
        
        try {
            IniWriter.writeToFile(tempPath, props);
            FileOps.move(tempPath, targetPath);
            success = true;
        } catch (IOException e) {
            AoLog.logError(e.toString());
            throw e;
        } finally {
            if (!success) {
                FileOps.delete(tempPath);
            }
        }
    }


    
    /**
     * Stores the numbers as res_0, res_1, ... in the thread's "-abn.props" file, in list order.
     * Elements must be Integer objects for the (int) cast. readResNos reads them back until a
     * missing key.
     */
    public synchronized void saveAbnResNos(RemoteFile resFile, List resNoList) throws IOException {
        if (resFile == null) {
            return;
        }
        PrefsStore props = new PrefsStore();
        int count = resNoList.size();
        for (int i = 0; i < count; i++) {
            int resNo = (int) resNoList.get(i);
            String key = "res_" + i;
            props.setLong(key, resNo);
        }
        String targetDir = getDirFor(resFile.getUrl());
        String propsName = getAbnPropsName(resFile.fileName);
        String targetPath = targetDir + propsName;
        String tempDir = getTempDir();
        String tempPrefix = FileOps.tempName("abnReses");
        String tempPath = tempDir + tempPrefix;
        boolean success = false;
        
        try {
            IniWriter.writeToFile(tempPath, props);
            FileOps.move(tempPath, targetPath);
            success = true;
        } catch (IOException e) {
            AoLog.logError(e.toString());
            throw e;
        } finally {
            if (!success) {
                FileOps.delete(tempPath);
            }
        }
    }

    protected String getAbnPropsName(String key) {
        String prefix = DottedNumbers.getPrefixBeforeDot(key);
        return prefix + "-abn.props";
    }
    
    /**
     * Only checks whether the saved board list file exists. It does not load it.
     */
    public boolean hasBoardLists() {
        String path = basePath + "boardLists.bls";
        File file = new File(path);
        return file.exists();
    }

    /**
     * Parses the board list from the downloaded file at boardListUrl (a file path), replaces the
     * in-memory list and marks it modified so saveBoardLists really writes it. props go to
     * boardLists.props. The source file is deleted only after a successful save, so a failure
     * keeps it.
     */
    public void loadBoardLists(String boardListUrl, PrefsStore props) throws IOException {
        BoardParser parser = openSubjectReader(boardListUrl);
        BoardList result;
        try {
            result = parser.parseMenu();
        } finally {
            parser.close();
        }
        this.boardLists = result;
        result.markModified();
        saveBoardLists(props);
        FileOps.delete(boardListUrl);
    }

    /**
     * Loads boardLists.bls on first use. A missing file gives an empty list, and other IO errors
     * are rethrown unchecked. The modified flag is cleared so nothing is written until a change
     * marks it again.
     */
    public synchronized BoardList getBoardLists() {
        if (boardLists != null) {
            return boardLists;
        }
        String path = basePath + "boardLists.bls";
        try {
            boardLists = BoardFileIo.readBoardList(path);
        } catch (FileNotFoundException e) {
            boardLists = new BoardList();
        } catch (IOException e) {
            AoLog.logError(e.toString());
            throw new RuntimeException(e);
        }
        boardLists.clearModified();
        return boardLists;
    }

    /**
     * A null props skips the write, which is how flushBoardLists saves only the list file.
     */
    protected void saveBoardListsProps(PrefsStore props) throws IOException {
        if (props == null) {
            return;
        }
        writePropsFile(basePath, "boardLists.props", props);
    }

    public synchronized PrefsStore readSubjectProps(SubjectInfo subject) {
        if (subject == null) {
            return null;
        }
        String dir = getDirFor(subject.getUrl());
        String fileName = "subject.props";
        return readProps(dir, fileName);
    }

    /**
     * Does nothing when the board directory is absent. Otherwise it removes the board-level files
     * and, if the directory is then empty, the directory.
     */
    public synchronized void deleteSubject(SubjectInfo subject) {
        String path = getDirFor(subject.getUrl());
        File dir = new File(path);
        if (!dir.exists()) {
            return;
        }
        deleteSubjectFiles(path);
    }

    public synchronized PrefsStore getBoardListsProps() {
        String fileName = "boardLists.props";
        return readProps(basePath, fileName);
    }

    /**
     * Unlike saveSettingProps, this creates the board directory first, because setting.txt may be
     * the first file stored for the board. tempFile is moved, not copied.
     */
    public synchronized void saveSettingUrl(URL url, String tempFile, PrefsStore props) throws IOException {
        String dir = ensureDirectory(url);
        String name = "setting.txt";
        String fullPath = dir + name;
        FileOps.move(tempFile, fullPath);
        saveSettingProps(url, props);
    }

    protected abstract BaseParser openSubjectFile(File file) throws FileNotFoundException;

    /**
     * Returns null for a null subject, and readSubjectTextFile returns null when subject.txt is
     * unreadable.
     */
    public synchronized ParseResult readSubjectText(SubjectInfo thread) {
        if (thread == null) {
            return null;
        }
        String dir = getDirFor(thread.getUrl());
        String fileName = "subject.txt";
        String fullPath = dir + fileName;
        return readSubjectTextFile(fullPath);
    }

    /**
     * An unreadable path gives null. The subclass parser is always closed, and an IOException is
     * rethrown unchecked without logging, unlike readResponse.
     */
    public synchronized ParseResult readSubjectTextFile(String path) {
        File file = new File(path);
        if (!file.canRead()) {
            return null;
        }
        try {
            BaseParser parser = openSubjectFile(file);
            AoLog.logDebug(parser.getClass().getSimpleName());
            ParseResult result;
            try {
                result = parser.parse();
            } finally {
                parser.close();
            }
            return result;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For each number in removeList, drops it from the record's cached posts when that cache
     * exists and deletes the matching "opr-N.props" marker. Elements must be Long objects.
     */
    public synchronized void removeOprFiles(ThreadRecord thread, List removeList) {
        List oprList = thread.getPosts();
        String path = getDirFor(thread.getUrl());
        Iterator iter = removeList.iterator();
        while (iter.hasNext()) {
            Long entry = (Long) iter.next();
            if (oprList != null) {
                oprList.remove(entry);
            }
            String fileName = getOprName(entry.toString());
            String fullPath = path + fileName;
            FileOps.delete(fullPath);
        }
    }

    protected void saveSubjectProps(SubjectInfo subject, PrefsStore props) throws IOException {
        if (subject == null || props == null) {
            return;
        }
        String dir = getDirFor(subject.getUrl());
        String name = "subject.props";
        writePropsFile(dir, name, props);
    }

    /**
     * Deletes a thread's files while keeping its opr state in a marker that can be restored. When
     * the board record exists and the "-opr.props" file exists, that file is renamed to
     * "opr-N.props" and N is added to the cached posts before the thread files are deleted. With a
     * record but no props file, the files are deleted at once. Without a record, the files are
     * deleted without keeping any marker.
     */
    public synchronized void deleteRes(RemoteFile thread) throws IOException {
        String path = getDirFor(thread.getUrl());
        String fileName = thread.fileName;
        SubjectList boardList = getBoardProfilesData();
        ThreadRecord record = boardList.findByName(thread.getFolder());
        String destName = getOprName(fileName);
        String destPath = path + destName;
        File destFile = new File(destPath);
        String propsName = getOprPropsName(fileName);
        String propsPath = path + propsName;
        File propsFile = new File(propsPath);
        if (record != null) {
            if (!propsFile.exists()) {
                String resFileName = getResFileName(thread);
                deleteThreadFiles(path, resFileName, fileName);
                return;
            }
            FileOps.renameFile(propsFile, destFile);
            List resNos = record.getPosts();
            if (resNos != null) {
                resNos.add(DottedNumbers.parseLeadingLong(fileName));
            }
        }
        String resFileName = getResFileName(thread);
        deleteThreadFiles(path, resFileName, fileName);
    }

    /**
     * Appends downloaded lines to an existing data file. The current file and then tempFile are
     * written into a new temporary file, synced to disk and moved over the original, so a crash
     * leaves either the old or the new file. The data file must already exist, because opening it
     * for reading fails otherwise.
     */
    public synchronized void saveResource(RemoteFile thread, String tempFile, PrefsStore settings) throws IOException {
        String dir = getDirFor(thread.getUrl());
        String resFileName = getResFileName(thread);
        String destFile = dir + resFileName;
        String outDir = getTempDir();
        String outPrefix = FileOps.tempName("sure");
        String outFile = outDir + outPrefix;
        BufferedOutputStream outStream = null;
        FileOutputStream fileOutput = null;
        ByteLineReader lineReader = null;
        FileInputStream inputStream = null;
        boolean success = false;
        int lastResNo = 0;
        
        // The existing log is copied first, then the downloaded lines are appended.
        try {
            try {
                fileOutput = new FileOutputStream(outFile);
                outStream = new BufferedOutputStream(fileOutput, 16384);
                inputStream = new FileInputStream(destFile);
                try {
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) >= 0) {
                        outStream.write(buffer, 0, bytesRead);
                    }
                } finally {
                    inputStream.close();
                    inputStream = null;
                }
                
                try {
                    inputStream = new FileInputStream(tempFile);
                    lineReader = new ByteLineReader(inputStream, false, 8192);
                    // The response number is parsed only from the final line, the one read when
                    // the reader reports its end. This assumes the download ends with the newest
                    // response.
                    ByteArrayBuilder line = lineReader.readLine();
                    if (line != null) {
                        do {
                            byte[] lineData = line.getBuffer();
                            int lineLen = line.getSize();
                            outStream.write(lineData, 0, lineLen);
                            if (lineReader.atEnd()) {
                                lastResNo = parseResNo(lineData, lineLen);
                                break;
                            }
                            line = lineReader.readLine();
                        } while (true);
                    }
                } finally {
                    if (lineReader != null) {
                        lineReader.close();
                    } else if (inputStream != null) {
                        inputStream.close();
                    }
                }
                
                // flush and then sync make the bytes durable before the move replaces the real
                // file.
                outStream.flush();
                FileDescriptor fd = fileOutput.getFD();
                fd.sync();
            } finally {
                // Closing the buffered stream also closes the file stream under it, so the plain
                // file stream is closed directly only when the buffer was never created.
                if (outStream == null) {
                    if (fileOutput != null) {
                        fileOutput.close();
                    }
                } else {
                    outStream.close();
                }
            }
            FileOps.move(outFile, destFile);
            success = true;
        } catch (IOException e) {
            AoLog.logError(e.toString());
            throw e;
        } finally {
            if (!success) {
                FileOps.delete(outFile);
            }
        }
        
        // tempFile is deleted only after a successful move, because an exception skips this step.
        // lastResNo is kept unchanged when the last line gave no number.
        FileOps.delete(tempFile);
        if (lastResNo != 0) {
            settings.setInt("lastResNo", lastResNo);
        }
        saveResProps(thread, settings);
    }

    /**
     * Writes a first full download, creating the board directory when needed. This is the same
     * pattern as saveResource without copying an old file. lastResNo is always stored, even when
     * it is 0 because the last line had no number.
     */
    public synchronized void saveResFile(RemoteFile thread, String tempFile, PrefsStore settings) throws IOException {
        String path = ensureDirectory(thread.getUrl());
        String resFileName = getResFileName(thread);
        String destFile = path + resFileName;
        String outDir = getTempDir();
        String outPrefix = FileOps.tempName("sure");
        String outFile = outDir + outPrefix;
        BufferedOutputStream outStream = null;
        FileOutputStream fileOutput = null;
        ByteLineReader lineReader = null;
        FileInputStream inputStream = null;
        boolean success = false;
        int lastResNo = 0;
        
        try {
            try {
                fileOutput = new FileOutputStream(outFile);
                outStream = new BufferedOutputStream(fileOutput, 32768);
                inputStream = new FileInputStream(tempFile);
                lineReader = new ByteLineReader(inputStream, false, 8192);
                ByteArrayBuilder line = lineReader.readLine();
                if (line != null) {
                    do {
                        byte[] lineData = line.getBuffer();
                        int lineLen = line.getSize();
                        outStream.write(lineData, 0, lineLen);
                        if (lineReader.atEnd()) {
                            lastResNo = parseResNo(lineData, lineLen);
                            break;
                        }
                        line = lineReader.readLine();
                    } while (true);
                }
                
                outStream.flush();
                FileDescriptor fd = fileOutput.getFD();
                fd.sync();
            } finally {
                if (lineReader != null) {
                    lineReader.close();
                } else if (inputStream != null) {
                    inputStream.close();
                }
                
                if (outStream == null) {
                    if (fileOutput != null) {
                        fileOutput.close();
                    }
                } else {
                    outStream.close();
                }
            }
            FileOps.move(outFile, destFile);
            success = true;
        } catch (IOException e) {
            AoLog.logError(e.toString());
            throw e;
        } finally {
            if (!success) {
                FileOps.delete(outFile);
            }
        }
        
        FileOps.delete(tempFile);
        settings.setInt("lastResNo", lastResNo);
        saveResProps(thread, settings);
    }

    /**
     * Same layout as saveAbnResNos, but into the "-opr.props" file, which deleteRes later turns
     * into an opr marker. It has no null check on resFile.
     */
    public synchronized void saveOprResNos(RemoteFile resFile, List resNoList) throws IOException {
        PrefsStore props = new PrefsStore();
        int count = resNoList.size();
        for (int i = 0; i < count; i++) {
            int resNo = (int) resNoList.get(i);
            String key = "res_" + i;
            props.setLong(key, resNo);
        }
        String targetDir = getDirFor(resFile.getUrl());
        String propsName = getOprPropsName(resFile.fileName);
        String targetPath = targetDir + propsName;
        String tempDir = getTempDir();
        String tempPrefix = FileOps.tempName("opr");
        String tempPath = tempDir + tempPrefix;
        boolean success = false;
        
        try {
            IniWriter.writeToFile(tempPath, props);
            FileOps.move(tempPath, targetPath);
            success = true;
        } catch (IOException e) {
            AoLog.logError(e.toString());
            throw e;
        } finally {
            if (!success) {
                FileOps.delete(tempPath);
            }
        }
    }

    /**
     * Returns 0 for a null thread or a missing file, because File.length gives 0 for a missing
     * file. Sizes above Integer.MAX_VALUE do not fit the int cast.
     */
    public synchronized int getResFileSize(RemoteFile thread) {
        if (thread == null) {
            return 0;
        }
        String dir = getDirFor(thread.getUrl());
        String fileName = getResFileName(thread);
        String fullPath = dir + fileName;
        File file = new File(fullPath);
        int size = (int) file.length();
        return size;
    }

    /**
     * Writes boardLists.bls only when the list is loaded and modified, then boardLists.props. When
     * the list is unchanged, the props are not written either.
     */
    private synchronized void saveBoardLists(PrefsStore props) throws IOException {
        if (boardLists == null || !boardLists.isModified()) {
            return;
        }
        String outPath = basePath + "boardLists.bls";
        String tempDirPath = getTempDir();
        String tempFilePath = FileOps.tempName("boardLists");
        String tempFile = tempDirPath + tempFilePath;
        boolean success = false;
        
        try {
            BoardFileIo.writeBoardList(tempFile, boardLists);
            FileOps.move(tempFile, outPath);
            success = true;
            boardLists.clearModified();
        } catch (IOException e) {
            AoLog.logError(e.toString());
            throw e;
        } finally {
            if (!success) {
                FileOps.delete(tempFile);
            }
        }
        
        saveBoardListsProps(props);
    }

    public void flushBoardLists() throws IOException {
        saveBoardLists(null);
    }

    /**
     * Runs refresh on each created cache, which prunes files on disk rather than flushing pending
     * writes.
     */
    public static synchronized void flushAll() {
        if (firstCache != null) {
            firstCache.refresh();
        }
        if (secondCache != null) {
            secondCache.refresh();
        }
        if (thirdCache != null) {
            thirdCache.refresh();
        }
        if (fourthCache != null) {
            fourthCache.refresh();
        }
    }

    /**
     * The store gets the data directory, the temporary directory and the file name, and does
     * nothing when it was never loaded.
     */
    public static synchronized void saveBbsProfiles() throws IOException {
        if (bbsProfiles == null) {
            return;
        }
        String path = getDataDir();
        String dataDir = getTempDir();
        String fileName = "bbsProfiles.json";
        bbsProfiles.save(path, dataDir, fileName);
    }

    /**
     * Reads lastResNo from the thread's read-state props. defaultVal is used when the key is
     * absent or the thread is null.
     */
    public int getLastResNo(RemoteFile thread, int defaultVal) {
        int val;
        PrefsStore props = readThreadProps(thread);
        if (props == null) {
            val = defaultVal;
        } else {
            val = props.getInt("lastResNo", defaultVal);
        }
        return val;
    }

    /**
     * Ids 1 to 4 pick the caches built by createCaches. Any other id, or a call before initCaches,
     * gives null.
     */
    public static synchronized DataCache getCacheByType(int type) {
        DataCache cache;
        switch (type) {
            case 1:
                cache = firstCache;
                break;
            case 2:
                cache = secondCache;
                break;
            case 3:
                cache = thirdCache;
                break;
            case 4:
                cache = fourthCache;
                break;
            default:
                cache = null;
                break;
        }
        return cache;
    }

    public static synchronized void saveBoardProfiles() throws IOException {
        if (boardProfiles == null) {
            return;
        }
        String path = getDataDir();
        String dataDir = getTempDir();
        String fileName = "boardProfiles.json";
        boardProfiles.save(path, dataDir, fileName);
    }

    /**
     * Reads res_0, res_1, ... from the thread's "-opr.props" until a missing key, which reads as
     * -1. A stored -1 would end the list early.
     */
    public synchronized List readOprResNos(RemoteFile thread) {
        String dir = getDirFor(thread.getUrl());
        String fileName = getOprPropsName(thread.fileName);
        String fullPath = dir + fileName;
        PrefsStore props = null;
        int index = 0;
        int resNo;
        List result = new ArrayList();
        try {
            props = IniReader.open(fullPath);
            while ((resNo = props.getInt("res_" + index, -1)) != -1) {
                result.add(resNo);
                index++;
            }
        } catch (IOException e) {
            AoLog.logError(e.toString());
            throw new RuntimeException(e);
        }
        return result;
    }

    protected String getPostPropsName(String key) {
        String prefix = DottedNumbers.getPrefixBeforeDot(key);
        return prefix + "-post.props";
    }

    /**
     * Marker name for a thread key, e.g. "1234.dat" gives "opr-1234.props" when the prefix helper
     * cuts at the dot. listOprNos parses this exact form back.
     */
    protected String getOprName(String key) {
        String prefix = DottedNumbers.getPrefixBeforeDot(key);
        return "opr-" + prefix + ".props";
    }

    /**
     * Creates the board directory, moves the downloaded subject.txt into place, then writes
     * subject.props.
     */
    public synchronized void saveSubjectText(SubjectInfo subject, String tempFile, PrefsStore props) throws IOException {
        String dir = ensureDirectory(subject.getUrl());
        String fileName = "subject.txt";
        String fullPath = dir + fileName;
        FileOps.move(tempFile, fullPath);
        saveSubjectProps(subject, props);
    }

    public static synchronized String getTempDir() {
        return LogDirectory.getStorageDir();
    }

    protected void saveResProps(RemoteFile thread, PrefsStore props) throws IOException {
        if (thread == null || props == null) {
            return;
        }
        String dir = getDirFor(thread.getUrl());
        String propsName = getPropsName(thread.fileName);
        writePropsFile(dir, propsName, props);
    }

    /**
     * Loads boardProfiles.json on first use. deleteRes, deleteOprFile, refresh and getFavorites
     * all read board records through this shared store.
     */
    public static synchronized SubjectList getBoardProfilesData() {
        if (boardProfiles != null) {
            return boardProfiles.getStore();
        } else {
            String dataDir = getDataDir();
            String filePath = dataDir + "boardProfiles.json";
            boardProfiles = new SubjectListStore();
            boardProfiles.load(filePath);
            return boardProfiles.getStore();
        }
    }

    public abstract boolean isValidBoard(String input);
    public abstract boolean isValidThread(String input);

    public synchronized PrefsStore readSettingProps(URL url) {
        if (url == null) {
            return null;
        }
        String dir = getDirFor(url);
        String name = "setting.props";
        return readProps(dir, name);
    }

    protected static synchronized String getDataDir() {
        return LogDirectory.getLogDir();
    }

    /**
     * Loads sureProfiles.json on first use. refresh treats the threads listed here as the ones
     * whose files must be kept.
     */
    public static synchronized ThreadList getSureProfiles() {
        if (sureProfiles != null) {
            return sureProfiles.getCache();
        } else {
            String dataDir = getDataDir();
            String filePath = dataDir + "sureProfiles.json";
            sureProfiles = new BoardStore();
            sureProfiles.load(filePath);
            return sureProfiles.getCache();
        }
    }

    /**
     * Loads favorites.json on first use, resolving entries against the board and thread profiles,
     * so loading favorites also loads both stores. A missing file or invalid JSON gives an empty
     * RootFolder, while other IO errors are rethrown unchecked. commit right after loading means
     * saveFavorites writes nothing until the favorites change.
     */
    public static synchronized RootFolder getFavorites() {
        if (favorites != null) {
            return favorites;
        }
        String dataDir = getDataDir();
        String filePath = dataDir + "favorites.json";
        RootFolder resultFolder;
        try {
            resultFolder = FavoritesStore.load(filePath, getBoardProfilesData(), getSureProfiles());
        } catch (FileNotFoundException e) {
            resultFolder = new RootFolder();
        } catch (IOException e) {
            AoLog.logError(e.toString());
            throw new RuntimeException(e);
        } catch (JsonException e) {
            AoLog.logError(e.toString());
            resultFolder = new RootFolder();
        }
        favorites = resultFolder;
        resultFolder.commit();
        return favorites;
    }

    /**
     * Each lookup resolves the site from the registry and returns that site's cache. A site id
     * outside 1 to 4 gives null.
     */
    public static DataCache getCacheForSubject(SubjectInfo subject) {
        BoardSite site = SiteRegistry.findBySubject(subject);
        return getCacheByType(site.id);
    }

    public static DataCache getCacheForThread(RemoteFile thread) {
        BoardSite site = SiteRegistry.findByThread(thread);
        return getCacheByType(site.id);
    }

    public static DataCache getCacheForSite(BoardSite site) {
        return getCacheByType(site.id);
    }

    public static DataCache getCacheForUrl(URL url) {
        BoardSite site = SiteRegistry.findByUrl(url);
        return getCacheByType(site.id);
    }

    /**
     * Stores the numbers as sure_0, sure_1, ... in the board's subject-abn.props. Elements must be
     * Long objects. readSureNos stops at a 0 value, so a stored 0 hides later entries.
     */
    public synchronized void saveAbnSureNos(SubjectInfo thread, List resNoList) throws IOException {
        if (thread == null) {
            return;
        }
        PrefsStore props = new PrefsStore();
        int count = resNoList.size();
        for (int i = 0; i < count; i++) {
            long resNo = (long) resNoList.get(i);
            String key = "sure_" + i;
            props.setLong(key, resNo);
        }
        String targetDir = getDirFor(thread.getUrl());
        String propsName = "subject-abn.props";
        String targetPath = targetDir + propsName;
        String tempDir = getTempDir();
        String tempPrefix = FileOps.tempName("abnSures");
        String tempPath = tempDir + tempPrefix;
        boolean success = false;
        
        try {
            IniWriter.writeToFile(tempPath, props);
            FileOps.move(tempPath, targetPath);
            success = true;
        } catch (IOException e) {
            AoLog.logError(e.toString());
            throw e;
        } finally {
            if (!success) {
                FileOps.delete(tempPath);
            }
        }
    }

    /**
     * Writes the "opr-N.props" marker directly, not through a temporary file, with a fixed res_0 =
     * 1 entry. It then adds N to the record's cached posts when that cache exists.
     */
    public synchronized void addOprFile(ThreadRecord record, String fileName) throws IOException {
        PrefsStore oprProps = new PrefsStore();
        String countKey = "res_0";
        oprProps.setLong(countKey, 1L);
        String dir = getDirFor(record.getUrl());
        String oprName = getOprName(fileName);
        String oprPath = dir + oprName;
        IniWriter.writeToFile(oprPath, oprProps);
        List postList = record.getPosts();
        if (postList != null) {
            long resNo = DottedNumbers.parseLeadingLong(fileName);
            postList.add(resNo);
        }
    }

    /**
     * New cache instances are created, and the nulled stores reload from disk on their next getter
     * call. Unsaved changes in the old stores are not written here.
     */
    public static synchronized void resetCaches() {
        createCaches();
        bbsProfiles = null;
        boardProfiles = null;
        sureProfiles = null;
        favorites = null;
    }

    /**
     * Prunes this site's directory in three passes. Thread keys absent from the thread profiles
     * have their files deleted. Board directories with board-level files but no board profile lose
     * their subject files. Directories tied to neither a tracked thread nor a board profile are
     * then deleted recursively.
     */
    protected synchronized void refresh() {
        BoardSite site = this.site;
        String basePath = this.basePath;
        List dirNames = new ArrayList();
        ThreadList sureList = getSureProfiles();
        List threads = sureList.getThreadsByType(site);
        int sureCount = threads.size();
        for (int i = 0; i < sureCount; i++) {
            ThreadItem item = (ThreadItem) threads.get(i);
            String dirName = site.getBoardDirectory(item.getUrl());
            dirNames.add(dirName);
        }
        
        // dirKeys first holds only the board-profile directories, so the subject-file check below
        // ignores boards that have only tracked threads.
        HashMap sureKeys = buildKeySet(threads, dirNames);
        HashMap dirKeys = new HashMap();
        SubjectList boardProfiles = getBoardProfilesData();
        List filtered = boardProfiles.filterByCategory(site);
        Iterator it = filtered.iterator();
        while (it.hasNext()) {
            ThreadRecord record = (ThreadRecord) it.next();
            String dirName = site.getBoardDirectory(record.getUrl());
            dirKeys.put(dirName, dirName);
        }
        
        List allEntries = listAllEntries();
        String ext = site.getFileExtension();
        int idx = allEntries.size();
        // The loop runs backwards so that allEntries.remove(idx) does not shift entries not yet
        // visited.
        while (idx-- > 0) {
            DirEntry entry = (DirEntry) allEntries.get(idx);
            String dirName = entry.dirName;
            String dirPath = basePath + dirName + File.separator;
            Iterator iter = entry.keys.iterator();
            // An entry is dropped once its directory itself has been removed.
            boolean removed = false;
            while (iter.hasNext()) {
                String keyStr = (String) iter.next();
                String fullKey = dirName + File.separator + keyStr;
                // Example: with "news" + separator + "1234" in sureKeys, the files of key 1234 in
                // "news" are kept. Any other key there is deleted using the site's file extension
                // for the data file.
                if (sureKeys.get(fullKey) != null) {
                    continue;
                }
                String fileName = keyStr + ext;
                if (deleteThreadFiles(dirPath, fileName, keyStr)) {
                    removed = true;
                    break;
                }
            }
            
            // Subject files are removed only when the thread pass left the directory in place, the
            // directory has non-numeric files and no board profile points to it.
            if (!removed && entry.hasPlainFile && dirKeys.get(dirName) == null) {
                removed = deleteSubjectFiles(dirPath);
            }
            if (removed) {
                allEntries.remove(idx);
            }
        }
        
        // Thread directories are added only now, so the final pass also keeps directories that
        // hold tracked threads.
        for (String dirName : (List<String>) dirNames) {
            dirKeys.put(dirName, dirName);
        }
        
        Iterator entryIter = allEntries.iterator();
        while (entryIter.hasNext()) {
            DirEntry entry = (DirEntry) entryIter.next();
            String dirName = entry.dirName;
            if (dirKeys.get(dirName) != null) {
                continue;
            }
            // Each remaining entry has neither a board profile nor a tracked thread, so its whole
            // directory is deleted.
            String dirPath = basePath + dirName;
            FileOps.deleteRecursivelyByPath(dirPath);
        }
    }

    /**
     * Same path as getDirFor, but the directory is created when missing. The save methods that may
     * write the first file of a board use this.
     */
    protected String ensureDirectory(URL url) throws IOException {
        String dir = getDirFor(url);
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            FileOps.makeDirs(dirFile);
        }
        return dir;
    }

    /**
     * A listing failure is logged and gives null, which listAllEntries treats as no directories.
     */
    protected List listBoardDirs() {
        List result = null;
        try {
            result = FileOps.listSubdirectoriesByPath(this.basePath);
        } catch (IOException e) {
            AoLog.logError(e.toString());
        }
        return result;
    }

    /**
     * Reads res_0, res_1, ... from the "-abn.props" file written by saveAbnResNos, stopping at the
     * first missing key. A null thread gives null.
     */
    public synchronized List readResNos(RemoteFile thread) {
        if (thread == null) {
            return null;
        }
        String dir = getDirFor(thread.getUrl());
        String fileName = getAbnPropsName(thread.fileName);
        String fullPath = dir + fileName;
        PrefsStore props = null;
        int index = 0;
        int resNo;
        List result = new ArrayList();
        try {
            props = IniReader.open(fullPath);
            while ((resNo = props.getInt("res_" + index, -1)) != -1) {
                result.add(resNo);
                index++;
            }
        } catch (IOException e) {
            AoLog.logError(e.toString());
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Writes only when the thread profiles were loaded in this run. Otherwise the file on disk is
     * already current.
     */
    public static synchronized void saveSureProfiles() throws IOException {
        if (sureProfiles == null) {
            return;
        }
        String path = getDataDir();
        String dataDir = getTempDir();
        String fileName = "sureProfiles.json";
        sureProfiles.save(path, dataDir, fileName);
    }
}
