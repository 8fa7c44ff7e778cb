/*
 * Reads and writes a StatsStore as UTF-8 text, one comma-separated record per line. load parses
 * each line with parseRecord, skips blank or malformed lines, treats a missing file as an empty
 * store and marks the result clean. save writes only a dirty store: it writes a temporary file in
 * workDir, flushes and syncs it, then renames it onto fileName. The store is marked clean only
 * after that rename succeeds.
 */
package app.transfer;

import com.gmail.aosoan.util.AoLog;

import app.util.CharBuilder;
import app.util.CharLineReader;
import app.util.FileOps;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

abstract class StatsFile {
    // One record per line: url,group,path,kind,time,size,extra
    private static StatsStore.Record parseRecord(final char[] chars, final int count) {
        String url, group, path;
        int kind;
        long time, size, extra;
        // cb marks the start of the current field, and cr scans forward to the comma that closes
        // it.
        int cb = 0;
        int cr = 0;
        // The url is the one field that can hold a comma: it runs to the sixth comma from the end.
        int urlCommas = -6;
        for (int i = 0; i < count; i++) {
            if (chars[i] == ',') {
                urlCommas++;
            }
        }
        // The decrement runs only at commas, because the || short-circuits. For a,b,g,p,1,2,3,4
        // the count is 1: the comma after a is skipped and brings the count to 0, the next comma
        // stops the scan, and url becomes a,b. A line with fewer than six commas stops at its
        // first comma and then fails on a later field.
        while (cr < count && (chars[cr] != ',' || urlCommas-- > 0)) {
            cr++;
        }
        // No comma left means the line has too few fields; load skips a null record.
        if (cr >= count) {
            return null;
        }
        url = new String(chars, cb, cr - cb);
        cb = cr + 1;

        cr = cb;
        while (cr < count && chars[cr] != ',') {
            cr++;
        }
        if (cr >= count) {
            return null;
        }
        group = new String(chars, cb, cr - cb);
        cb = cr + 1;

        cr = cb;
        while (cr < count && chars[cr] != ',') {
            cr++;
        }
        if (cr >= count) {
            return null;
        }
        path = new String(chars, cb, cr - cb);
        cb = cr + 1;

        cr = cb;
        while (cr < count && chars[cr] != ',') {
            cr++;
        }
        if (cr >= count) {
            return null;
        }
        // A non-numeric kind is logged and drops the whole line, as it does for the numeric fields
        // after it.
        try {
            kind = Integer.parseInt(new String(chars, cb, cr - cb));
            cb = cr + 1;
        } catch (NumberFormatException ex) {
            AoLog.d(ex.toString());
            return null;
        }

        cr = cb;
        while (cr < count && chars[cr] != ',') {
            cr++;
        }
        if (cr >= count) {
            return null;
        }
        try {
            time = Long.parseLong(new String(chars, cb, cr - cb));
            cb = cr + 1;
        } catch (NumberFormatException ex) {
            AoLog.d(ex.toString());
            return null;
        }

        cr = cb;
        while (cr < count && chars[cr] != ',') {
            cr++;
        }
        if (cr >= count) {
            return null;
        }
        try {
            size = Long.parseLong(new String(chars, cb, cr - cb));
            cb = cr + 1;
        } catch (NumberFormatException ex) {
            AoLog.d(ex.toString());
            return null;
        }

        // extra has no closing comma and runs to the end of the line.
        try {
            extra = Long.parseLong(new String(chars, cb, count - cb));
        } catch (NumberFormatException ex) {
            AoLog.d(ex.toString());
            return null;
        }

        return new StatsStore.Record(url, group, path, kind, time, size, extra);
    }

    /**
     * A missing file yields an empty store rather than an error; other IOExceptions propagate
     * after the streams are closed.
     */
    static StatsStore load(final String fileName) throws IOException {
        final StatsStore store = new StatsStore();
        FileInputStream fileIn = null;
        InputStreamReader streamIn = null;
        CharLineReader reader = null;
        try {
            fileIn = new FileInputStream(fileName);
            streamIn = new InputStreamReader(fileIn, "UTF-8");
            reader = new CharLineReader(streamIn, 8 * 1024);
            while (true) {
                final CharBuilder line = reader.readLine();
                if (line == null) {
                    break;
                }
                int count = line.length();
                if (count == 0) {
                    continue;
                }
                // parseRecord reads only the first count chars of the buffer.
                final StatsStore.Record record = parseRecord(line.getBuffer(), count);
                if (record == null) {
                    continue;
                }
                // put replaces any earlier line with the same url, so the last occurrence wins.
                store.put(record);
            }
        } catch (FileNotFoundException ex) {
        } finally {
            if (reader != null) {
                reader.close();
            } else if (streamIn != null) {
                streamIn.close();
            } else if (fileIn != null) {
                fileIn.close();
            }
            // Records were added through put, which sets dirty; clearing the flag keeps an
            // unchanged store from being written back.
            store.markClean();
        }
        return store;
    }

    static void save(final String fileName, final String workDir, final StatsStore store) throws IOException {
        // Skips the write entirely when nothing has changed since the last load or save.
        if (!store.isDirty()) {
            return;
        }
        // Writing under a temporary name first means fileName is replaced only by a fully written
        // file.
        final String tmpFileName = workDir + FileOps.createTempName(null);
        FileOutputStream fileOut = null;
        OutputStreamWriter streamOut = null;
        BufferedWriter writer = null;
        try {
            fileOut = new FileOutputStream(tmpFileName);
            streamOut = new OutputStreamWriter(fileOut, "UTF-8");
            writer = new BufferedWriter(streamOut, 8 * 1024);
            final CharBuilder line = new CharBuilder();
            final int capacity = store.size();
            for (int i = 0; i < capacity; i++) {
                final StatsStore.Record info = store.getAt(i);
                // group and path are written without escaping, so only the url may hold a comma if
                // parseRecord is to read the line back.
                line.append(info.url);
                line.appendChar(',').append(info.group);
                line.appendChar(',').append(info.path);
                line.appendChar(',').appendInt(info.kind);
                line.appendChar(',').appendLong(info.time);
                line.appendChar(',').appendLong(info.size);
                line.appendChar(',').appendLong(info.extra);
                line.appendChar('\n');
                final char[] buffer = line.getBuffer();
                final int count = line.length();
                writer.write(buffer, 0, count);
                line.clear();
            }
            writer.flush();
            // sync forces the bytes to storage before the rename makes the new file appear under
            // fileName.
            fileOut.getFD().sync();
        } catch (IOException ex) {
            AoLog.d(ex.toString());
            FileOps.delete(tmpFileName);
            throw ex;
        } finally {
            // BufferedWriter.close also closes the OutputStreamWriter and FileOutputStream beneath
            // it, so only the outermost stream that was opened needs closing.
            if (writer != null) {
                writer.close();
            } else if (streamOut != null) {
                streamOut.close();
            } else if (fileOut != null) {
                fileOut.close();
            }
        }
        // A failed rename also removes the temporary file and leaves the store dirty for a later
        // save.
        try {
            FileOps.renameFileByPath(tmpFileName, fileName);
        } catch (IOException ex) {
            AoLog.d(ex.toString());
            FileOps.delete(tmpFileName);
            throw ex;
        }
        store.markClean();
    }
}
