/*
 * Replaces a file's contents by writing the text to a temporary file, forcing it to disk and
 * renaming it over the target through FileOps. The temporary name comes from FileOps.uniqueName
 * and sits either beside the target or in a given directory.
 */
package app.util;

import com.gmail.aosoan.util.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public abstract class FileWriteUtil {
    public static void writeFile(String str, String path, String tmpDirPath) throws IOException {
        writeFile(str, path, tmpDirPath, "UTF-8");
    }

    public static void writeFile(String str, String path, String tmpDirPath, String charsetName) throws IOException {
        File tmpDir = tmpDirPath == null ? null : new File(tmpDirPath);
        writeAtomic(str, new File(path), tmpDir, charsetName);
    }

    // Writes to a temporary file first, then moves it over the target.
    public static void writeAtomic(String str, File file, File tmpDir, String charsetName) throws IOException {
        String suffix = FileOps.uniqueName(null);
        // Without tmpDir the temporary file is the target path plus a dot and the suffix; with it,
        // the suffix is a file name inside that directory.
        String tmpPath = tmpDir == null ? file.getAbsolutePath() + "." + suffix : PathUtil.joinPath(tmpDir.getAbsolutePath(), suffix);
        File tmpFile = new File(tmpPath);

        try {
            writeStream(str, tmpFile, charsetName);
            FileOps.renameFile(tmpFile, file);
        } finally {
            // Removes the temporary file if it is still there, such as when writing or renaming
            // threw.
            if (tmpFile.exists()) {
                FileOps.deleteFile(tmpFile);
            }

        }

    }

    private static void writeStream(String str, File file, String charsetName) throws IOException {
        FileOutputStream fos = null;
        OutputStreamWriter writer = null;

        try {
            fos = new FileOutputStream(file);
            writer = new OutputStreamWriter(fos, charsetName);
            writer.write(str);
            writer.flush();
            // Flushing the writer and then syncing the descriptor puts the data on disk before the
            // caller renames the file.
            fos.getFD().sync();
        } catch (Throwable e) {
            // Closes whichever of writer or stream was opened last, then rethrows the original
            // error.
            if (writer == null) {
                if (fos != null) {
                    IoUtils.closeStream(fos, false);
                }
            } else {
                IoUtils.closeWriter(writer, false);
            }

            throw e;
        }

        IoUtils.closeWriter(writer, true);
    }
}
