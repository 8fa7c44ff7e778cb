/*
 * Static helpers over java.io.File for comparing, copying, creating, deleting, listing and
 * renaming files, and for reading a file's text. Most path-string methods build a File and hand it
 * to the File version, and the aliases at the end forward to those, so each operation's behaviour
 * sits in one method. Creation, copy, rename and listing report failure by throwing IOException,
 * while the delete methods return false. The one piece of shared state is the atomic counter used
 * when building unique names.
 */
package app.util;

import com.gmail.aosoan.util.IoUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class FileOps {

    /**
     * Shared by every createUniqueName call in the process; incrementAndGet keeps the values
     * distinct across threads.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    public static boolean filesEqual(File file1, File file2)
            throws IOException {
        // Comparing lengths first skips opening the files when sizes differ. File.length() is 0
        // for a missing file, so two missing files pass this check and the FileInputStream
        // constructor then throws.
        if (file1.length() != file2.length()) {
            return false;
        }
        FileInputStream input1 = null;
        FileInputStream input2 = null;
        try {
            input1 = new FileInputStream(file1);
            input2 = new FileInputStream(file2);
            return IoUtils.contentEquals(input1, input2);
        } finally {
            IoUtils.closeInputStream(input2);
            IoUtils.closeInputStream(input1);
        }
    }

    public static boolean filesEqualByPath(String path1, String path2)
            throws IOException {
        File file1 = new File(path1);
        File file2 = new File(path2);
        return filesEqual(file1, file2);
    }

    public static void copyChannel(FileInputStream input, FileOutputStream output)
            throws IOException {
        FileChannel inputChannel = input.getChannel();
        FileChannel outputChannel = output.getChannel();
        long fileSize = inputChannel.size();
        // One transferTo call from position 0; if it moves fewer bytes than the channel's size,
        // the copy is reported as failed.
        long transferred = inputChannel.transferTo(0, fileSize, outputChannel);
        if (transferred != fileSize) {
            throw new IOException("Failed to copy file");
        }
    }

    public static void copyFile(String inPath, String outPath)
            throws IOException {
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(inPath);
            // FileOutputStream creates or truncates the target before any byte is copied, so a
            // failed copy can leave a partial or empty file at outPath.
            output = new FileOutputStream(outPath);
            copyChannel(input, output);
        } catch (Throwable ex) {
            IoUtils.closeInputStream(input);
            IoUtils.closeStream(output, false);
            throw ex;
        }
        IoUtils.closeInputStream(input);
        IoUtils.closeStream(output, true);
    }

    public static boolean tryCopyFile(String inPath, String outPath) {
        try {
            copyFile(inPath, outPath);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    public static void createDirectory(File dir)
            throws IOException {
        // mkdir returns false when the directory already exists or its parent is missing, and
        // either case becomes an IOException.
        boolean success = dir.mkdir();
        if (!success) {
            String err = "Cannot create directory: '" + dir.getAbsolutePath() + "'";
            throw new IOException(err);
        }
    }

    public static void createDirectories(File dir)
            throws IOException {
        // mkdirs also returns false for a directory that already exists, so calling this on one
        // throws.
        boolean success = dir.mkdirs();
        if (!success) {
            String err = "Cannot create directory: '" + dir.getAbsolutePath() + "'";
            throw new IOException(err);
        }
    }

    public static boolean deleteContents(File dir, boolean recurse) {
        if (!dir.isDirectory()) {
            return false;
        }
        // listFiles gives null on an I/O error, which is reported as failure before anything is
        // deleted.
        File[] entries = dir.listFiles();
        if (entries == null) {
            return false;
        }
        boolean error = false;
        // Each entry is tried even after a failure, and the result is false if any one failed.
        // Without recurse, a non-empty subdirectory fails its delete and so makes the result
        // false.
        for (File entry : entries) {
            boolean success = (entry.isDirectory() && recurse)
                    ? deleteRecursively(entry)
                    : entry.delete();
            if (!success) {
                error = true;
            }
        }
        return !error;
    }

    public static boolean deleteContentsByPath(String dirPath, boolean recurse) {
        File dir = new File(dirPath);
        return deleteContents(dir, recurse);
    }

    public static boolean deleteEmptyDirectory(File dir) {
        // list() is null for a non-directory or on an I/O error; both return false, as does a
        // directory with any entries.
        String[] names = dir.list();
        if (names == null) {
            return false;
        }
        if (names.length > 0) {
            return false;
        }
        return dir.delete();
    }

    public static boolean deleteEmptyDirectoryByPath(String dirPath) {
        File dir = new File(dirPath);
        return deleteEmptyDirectory(dir);
    }

    public static boolean deleteRecursively(File dir) {
        // Recursion runs through deleteContents, which calls back here for each subdirectory.
        // Passing a plain file makes deleteContents return false, so nothing is deleted.
        boolean success = deleteContents(dir, true);
        if (!success) {
            return false;
        }
        return dir.delete();
    }

    public static boolean deleteRecursivelyByPath(String dirPath) {
        File dir = new File(dirPath);
        return deleteRecursively(dir);
    }

    public static boolean deleteFileByPath(String filePath) {
        File file = new File(filePath);
        return file.delete();
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    public static List listSubdirectories(File dir)
            throws IOException {
        if (!dir.isDirectory()) {
            throw new IOException("File is not a directory: "
                    + dir.getAbsolutePath());
        }
        if (!dir.canRead()) {
            throw new IOException("Access denied: " + dir.getAbsolutePath());
        }
        // Holds bare directory names as Strings, not paths, in a raw List.
        List subdirs = new ArrayList();
        File[] entries = dir.listFiles();
        // A null here after the checks above, for instance on an I/O error, surfaces as an
        // unchecked exception instead of an IOException.
        if (entries == null) {
            throw new IllegalStateException();
        }
        for (File entry : entries) {
            if (entry.isDirectory()) {
                String name = entry.getName();
                if (!name.equals(".") && !name.equals("..")) {
                    subdirs.add(name);
                }
            }
        }
        return subdirs;
    }

    public static List listSubdirectoriesByPath(String dirPath)
            throws IOException {
        File dir = new File(dirPath);
        return listSubdirectories(dir);
    }

    public static String uniqueName(String prefix) {
        return createUniqueName(prefix, ".$$$");
    }

    /**
     * Builds prefix-time-counter plus suffix, with the time as hexadecimal milliseconds. For
     * example, prefix "tmp", time 255 and counter 1 give "tmp-ff-1.$$$" through uniqueName. A null
     * or empty prefix drops the prefix and its dash, and a null suffix adds nothing.
     */
    public static String createUniqueName(String prefix, String suffix) {
        StringBuilder s = new StringBuilder();
        if (prefix != null && prefix.length() > 0) {
            s.append(prefix);
            s.append('-');
        }
        long time = System.currentTimeMillis();
        s.append(Long.toString(time, 16));
        s.append('-');
        int counterValue = counter.incrementAndGet();
        s.append(counterValue);
        if (suffix != null) {
            s.append(suffix);
        }
        return s.toString();
    }

    public static CharBuilder readAll(Reader reader, int capacity)
            throws IOException {
        CharBuilder text = new CharBuilder(capacity);
        // capacity sets both the builder's starting size and the chunk length asked of each read;
        // the loop ends once readFrom returns a negative value.
        while (text.readFrom(reader, capacity) >= 0) {
            // NOP
        }
        return text;
    }

    public static CharBuilder readFile(String path, String encoding, int capacity)
            throws IOException {
        FileInputStream rawInput = null;
        InputStreamReader input = null;
        try {
            rawInput = new FileInputStream(path);
            input = new InputStreamReader(rawInput, encoding);
            return readAll(input, capacity);
        } finally {
            if (input != null) {
                IoUtils.closeReader(input);
            } else {
                if (rawInput != null) {
                    IoUtils.closeInputStream(rawInput);
                }
            }
        }
    }

    public static String readFirstLine(String path, String encoding)
            throws IOException {
        FileInputStream rawInput = null;
        InputStreamReader input = null;
        BufferedReader buffered = null;
        try {
            rawInput = new FileInputStream(path);
            input = new InputStreamReader(rawInput, encoding);
            buffered = new BufferedReader(input);
            // readLine strips the line terminator and returns null for an empty file.
            return buffered.readLine();
        } finally {
            if (buffered != null) {
                IoUtils.closeReader(buffered);
            } else {
                if (input != null) {
                    IoUtils.closeReader(input);
                } else {
                    if (rawInput != null) {
                        IoUtils.closeInputStream(rawInput);
                    }
                }
            }
        }
    }

    public static void renameFile(File oldFile, File newFile)
            throws IOException {
        // renameTo reports failure only as false, which becomes an IOException here; whether an
        // existing target or another file system makes it fail depends on the platform.
        boolean success = oldFile.renameTo(newFile);
        if (!success) {
            String err = "Cannot rename file: '" + oldFile.getAbsolutePath() + "' to '" + newFile.getAbsolutePath() + "'";
            throw new IOException(err);
        }
    }

    public static void renameFileByPath(String oldPath, String newPath)
            throws IOException {
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        renameFile(oldFile, newFile);
    }

    // Names the callers use for the methods above.
    public static boolean delete(String filePath) {
        return deleteFileByPath(filePath);
    }

    public static boolean deleteFile(String filePath) {
        return deleteFileByPath(filePath);
    }

    public static boolean deleteContents(String dirPath, boolean recurse) {
        return deleteContentsByPath(dirPath, recurse);
    }

    public static boolean deleteDirectory(String dirPath) {
        // Removes the whole tree, not only an empty directory.
        return deleteRecursivelyByPath(dirPath);
    }

    public static void move(String oldPath, String newPath)
            throws IOException {
        renameFileByPath(oldPath, newPath);
    }

    public static void moveFile(String oldPath, String newPath)
            throws IOException {
        renameFileByPath(oldPath, newPath);
    }

    public static String tempName(String prefix) {
        return uniqueName(prefix);
    }

    public static String tempFileName(String prefix) {
        return uniqueName(prefix);
    }

    public static String createTempName(String prefix) {
        return uniqueName(prefix);
    }

    public static void makeDirs(File dir)
            throws IOException {
        createDirectories(dir);
    }

    public static void makeDirectories(File dir)
            throws IOException {
        createDirectories(dir);
    }

    public static void makeDirectory(File dir)
            throws IOException {
        createDirectory(dir);
    }

    public static List listFiles(String dirPath)
            throws IOException {
        return listSubdirectoriesByPath(dirPath);
    }
}
