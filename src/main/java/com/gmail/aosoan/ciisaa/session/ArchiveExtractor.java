/*
 * Extracts selected entries from a zip FileSource onto disk, reading the archive twice.
 * buildExtractionMap first scans every entry name and maps each one wanted by the ImportEntry list
 * to that item's base directory. extract then streams the archive again and writes only the mapped
 * entries through extractEntry, which rejects names that resolve outside their base directory.
 * Progress goes to an optional listener, and thread interruption ends the run with
 * InterruptedException.
 */
package com.gmail.aosoan.ciisaa.session;

import com.gmail.aosoan.util.IoUtils;
import app.util.FileOps;
import storage2.FileSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class ArchiveExtractor {

    private final FileSource source;
    private ExtractProgressListener progressListener;

    ArchiveExtractor(FileSource source) {
        this.source = source;
    }

    void setProgressListener(
            ExtractProgressListener listener) {
        progressListener = listener;
    }

    /**
     * The source is opened twice, once for the map and once for the data, so each call must give a
     * fresh stream from the start of the archive.
     */
    void extract(List<ImportEntry> entries) throws IOException, InterruptedException {
        final Map<String, String> destinations = buildExtractionMap(entries);

        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        // The total counts the distinct matched names, not all archive entries.
        int totalEntries = destinations.size();
        reportProgress(totalEntries, 0);

        int lastIndex = totalEntries - 1;
        int i = 0;

        ZipEntry entry;

        final ZipInputStream zipInput =
                new ZipInputStream(new BufferedInputStream(source.openInputStream2()));
        try {
            while ((entry = zipInput.getNextEntry()) != null) {
                final String entryName = entry.getName();
                final String destination = destinations.get(entryName);
                // Entries that no ImportEntry selects are skipped and not counted.
                if (destination == null) {
                    continue;
                }

                extractEntry(zipInput, entry, destination);

                // Reports every 16th extracted entry and always the last one; with 40 entries,
                // completed goes 1, 17, 33, 40.
                if ((i & 15) == 0 || i == lastIndex) {
                    reportProgress(totalEntries, i + 1);
                }
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                i++;
            }
        } finally {
            IoUtils.closeInputStream(zipInput);
        }
    }

    /**
     * For each archive entry the first matching ImportEntry wins: a directory item matches any
     * name that starts with its entryName, and a file item matches only the exact name. Either way
     * the name maps to the item's basePath. A name that appears twice keeps the later mapping.
     */
    private Map<String, String> buildExtractionMap(List<ImportEntry> fileset) throws IOException {

        final Map<String, String> destinations = new HashMap<String, String>();

        ZipEntry entry;

        final ZipInputStream zipInput =
                new ZipInputStream(new BufferedInputStream(source.openInputStream2()));
        try {
            while ((entry = zipInput.getNextEntry()) != null) {
                final String entryName = entry.getName();
                for (ImportEntry importEntry : fileset) {
                    if (importEntry.directory) {
                        if (!entryName.startsWith(importEntry.entryName)) {
                            continue;
                        }
                        destinations.put(entryName, importEntry.basePath);
                        break;
                    } else {
                        if (!entryName.equals(importEntry.name)) {
                            continue;
                        }
                        destinations.put(entryName, importEntry.basePath);
                        break;
                    }
                }
            }
        } finally {
            IoUtils.closeInputStream(zipInput);
        }

        return destinations;
    }

    private void reportProgress(int total, int completed) {
        ExtractProgressListener listener = progressListener;
        if (listener != null) {
            listener.onProgress(total, completed);
        }
    }

    private void extractEntry(ZipInputStream zipInput, ZipEntry entry, String basePath)
            throws IOException {
        // Zip names use '/', which is converted to the platform separator and appended to
        // basePath, so basePath needs its own trailing separator; for example "/sd/x/" plus
        // "a/b.txt" gives "/sd/x/a/b.txt".
        final String destination = basePath + entry.getName().replace('/', File.separatorChar);
        // Checked before any directory or file is created for the entry.
        ensureInsideBase(basePath, destination, entry.getName());
        if (entry.isDirectory()) {
            final File directory = new File(destination);
            FileOps.makeDirectories(directory);
            return;
        }
        final byte[] buffer = new byte[8192];
        final File parent = new File(destination).getParentFile();
        // Parent directories are created on demand, because a file entry may come without its
        // directory entries.
        if (parent != null && !parent.isDirectory()) {
            FileOps.makeDirectories(parent);
        }
        FileOutputStream output = new FileOutputStream(destination);
        try {
            while (true) {
                // ZipInputStream.read returns -1 at the end of the current entry, not at the end
                // of the archive.
                final int bytesRead = zipInput.read(buffer, 0, 8192);
                if (bytesRead < 0) break;
                output.write(buffer, 0, bytesRead);
            }
            output.flush();
            // The data is synced to disk before the stream is closed with true; any failure closes
            // it with false and rethrows.
            output.getFD().sync();
        } catch (Throwable e) {
            IoUtils.closeStream(output, false);
            throw e;
        }
        IoUtils.closeStream(output, true);
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved before the check. Adding a
     * separator to the target lets the base directory itself pass: base "/sd/x/" accepts "/sd/x"
     * and "/sd/x/a", but rejects "/sd/y" from an entry "../y", and also "/sd/xy".
     */
    private static void ensureInsideBase(String basePath, String destination, String entryName)
            throws IOException {
        String base = new File(basePath).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        final String target = new File(destination).getCanonicalPath();
        if (!(target + File.separator).startsWith(base)) {
            throw new IOException("Entry is outside of the target directory: " + entryName);
        }
    }

    /**
     * Receives the count of matched entries and how many have been extracted so far, starting at
     * zero.
     */
    interface ExtractProgressListener {
        void onProgress(int total, int completed);
    }
}
