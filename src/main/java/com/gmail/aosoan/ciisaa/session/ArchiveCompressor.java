/*
 * Packs a list of files and directories into one zip archive written to a FileSource, and reports
 * progress to an optional listener. compress first sorts the paths and expands each directory into
 * a pre-order list of entries with collectEntries. It then writes each entry through
 * writeDirectoryEntry or writeFileEntry, which name it relative to the parent of the path the
 * caller chose. When the destination has a file path, the zip goes to a sibling ".tmp" file that
 * is moved over the target only after it has been fully written and closed; otherwise it streams
 * straight into the destination. Thread interruption is checked between entries and ends the run
 * with InterruptedException.
 */
package com.gmail.aosoan.ciisaa.session;

import com.gmail.aosoan.util.IoUtils;
import app.util.FileOps;
import storage2.FileSource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ArchiveCompressor {

    /**
     * Optional callback; when it is null, progress reports are skipped.
     */
    private CompressProgressListener progressListener;

    void setProgressListener(
            CompressProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Directories are expanded before loose files are added, so all directory trees come first in
     * the archive whatever the order of paths. An empty list still produces a valid archive with
     * no entries.
     */
    void compress(List<String> paths, FileSource destination) throws IOException, InterruptedException {
        final List<File> directories = new ArrayList<File>();
        final List<File> files = new ArrayList<File>();

        for (String path : paths) {
            final File file = new File(path);
            if (file.isDirectory()) {
                directories.add(file);
            } else {
                files.add(file);
            }
        }

        final List<ArchiveEntry> entries = new ArrayList<ArchiveEntry>();

        for (File directory : directories) {
            // The base path is canonical and ends with a separator so that
            // substring(basePath.length()) on a child path walked from it yields a relative name
            // with no leading separator.
            String basePath = directory.getParentFile().getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            // The directory is rebuilt from the canonical base, so every walked path starts with
            // basePath; for example "/sd/a/docs" yields base "/sd/a/" and the names "docs/" and
            // "docs/x.txt".
            collectEntries(new File(basePath, directory.getName()), basePath, entries);
        }

        for (File file : files) {
            // Loose files use the same canonical parent as base, so each one lands at the archive
            // root under its own name; for example "/sd/a/b.txt" gives base "/sd/a/" and the entry
            // "b.txt".
            String basePath = file.getParentFile().getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            entries.add(new ArchiveEntry(new File(basePath, file.getName()), basePath));
        }

        // Checked once after the tree walk, which may be long, and before any output is created.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        int totalEntries = entries.size();
        // Reports zero completed first, so the listener learns the total before any entry is
        // written.
        reportProgress(totalEntries, 0);

        final String targetPath = destination.getPath();
        // A null path means the destination can only be written as a stream, so no temporary file
        // is used.
        final String tempPath = (targetPath != null) ? targetPath + ".tmp" : null;

        try {
            byte[] buffer = new byte[8092];
            OutputStream output = null;
            ZipOutputStream zipOutput = null;
            try {
                if (tempPath != null) {
                    output = new FileOutputStream(tempPath);
                } else {
                    output = destination.openOutputStream2();
                }
                zipOutput = new ZipOutputStream(new BufferedOutputStream(output));
                zipOutput.setLevel(Deflater.BEST_SPEED);

                int lastIndex = totalEntries - 1;

                for (int i = 0; i < totalEntries; i++) {
                    ArchiveEntry entry = entries.get(i);
                    File sourceFile = entry.file;

                    if (sourceFile.isDirectory()) {
                        writeDirectoryEntry(sourceFile, entry.basePath, zipOutput);
                    } else {
                        writeFileEntry(sourceFile, entry.basePath, zipOutput, buffer);
                    }

                    // Reports every 32nd entry and always the last one; with 100 entries,
                    // completed goes 1, 33, 65, 97, 100.
                    if ((i & 31) == 0 || i == lastIndex) {
                        reportProgress(totalEntries, i + 1);
                    }
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                }

                // flush pushes the buffered bytes down before the descriptor sync, which applies
                // only when the underlying stream is a FileOutputStream.
                zipOutput.flush();
                if (output instanceof FileOutputStream) {
                    ((FileOutputStream) output).getFD().sync();
                }
            } catch (Throwable e) {
                // Closes the outermost stream opened so far, since the zip stream wraps output,
                // and then rethrows the original throwable.
                if (zipOutput == null) {
                    if (output != null) {
                        IoUtils.closeStream(output, false);
                    }
                } else {
                    IoUtils.closeStream(zipOutput, false);
                }
                throw e;
            }

            // Closed with true only after every entry has been written; the temp file is moved
            // onto the target only after this close.
            IoUtils.closeStream(zipOutput, true);
            if (tempPath != null) {
                FileOps.moveFile(tempPath, targetPath);
            }
        } finally {
            // Removes the temporary file if it is still there, as happens when writing failed or
            // was interrupted before the move.
            if (tempPath != null) {
                File temp = new File(tempPath);
                if (temp.exists()) {
                    temp.delete();
                }
            }
        }
    }

    /**
     * Adds the directory itself before its contents, so in the archive each directory entry comes
     * before its children, and every entry shares the top-level basePath. When listFiles returns
     * null, as for an unreadable directory, only the directory's own entry is kept.
     */
    private void collectEntries(File directory, String basePath, List<ArchiveEntry> entries) {
        entries.add(new ArchiveEntry(directory, basePath));

        final File[] contents = directory.listFiles();
        if (contents == null) {
            return;
        }
        for (File file : contents) {
            if (file.isDirectory()) {
                collectEntries(file, basePath, entries);
            } else {
                entries.add(new ArchiveEntry(file, basePath));
            }
        }
    }

    private void reportProgress(int total, int completed) {
        CompressProgressListener listener = progressListener;
        if (listener != null) {
            listener.onProgress(total, completed);
        }
    }

    private void writeDirectoryEntry(File directory, String basePath, ZipOutputStream zipOutput)
            throws IOException {
        final String path = directory.getPath();
        // The path begins with basePath because it was built from it; the trailing separator marks
        // the entry as a directory in zip form.
        String relativePath = path.substring(basePath.length());
        if (!relativePath.endsWith(File.separator)) {
            relativePath += File.separator;
        }
        // Zip entry names use '/' whatever the platform separator is.
        if (File.separatorChar != '/') {
            relativePath = relativePath.replace(File.separatorChar, '/');
        }

        ZipEntry zipEntry = new ZipEntry(relativePath);
        zipOutput.putNextEntry(zipEntry);
        zipEntry.setSize(0);
        zipOutput.closeEntry();
    }

    /**
     * The caller's buffer is reused for every file, so no buffer is allocated per entry. The input
     * stream is closed even when reading or writing fails.
     */
    private void writeFileEntry(File sourceFile, String basePath, ZipOutputStream zipOutput, byte[] buffer)
            throws IOException {
        final FileInputStream input = new FileInputStream(sourceFile);
        try {
            final String path = sourceFile.getPath();
            // The path was walked from the base path, so the base path is its prefix even where a
            // link inside points elsewhere.
            String relativePath = path.substring(basePath.length());
            if (File.separatorChar != '/') {
                relativePath = relativePath.replace(File.separatorChar, '/');
            }
            zipOutput.putNextEntry(new ZipEntry(relativePath));

            int bytesRead;
            // read returns -1 at end of file, which ends the copy.
            while ((bytesRead = input.read(buffer)) >= 0) {
                zipOutput.write(buffer, 0, bytesRead);
            }
            zipOutput.closeEntry();
        } finally {
            input.close();
        }
    }

    /**
     * Pairs a file with the base path whose length is cut from the file's path to form the entry
     * name.
     */
    private static class ArchiveEntry {
        final File file;
        final String basePath;

        ArchiveEntry(File file, String basePath) {
            this.file = file;
            this.basePath = basePath;
        }
    }

    /**
     * Receives the total entry count and how many entries have been written so far, starting with
     * completed at 0.
     */
    interface CompressProgressListener {
        void onProgress(int total, int completed);
    }
}
