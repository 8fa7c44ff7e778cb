/*
 * Reads and writes NgUrlRecord lists as UTF-8 text, one record per line: a pattern, a TAB, then a
 * decimal timestamp. readEntries appends each well-formed line to the caller's list, without
 * clearing it, and silently skips malformed lines. writeEntries replaces the file's contents and
 * syncs them to disk before closing. Both close only the outermost stream object they managed to
 * create.
 */
package com.gmail.aosoan.colortheme.pref;

import app.util.CharBuilder;
import app.util.CharLineReader;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;

/**
 * TSV 形式のファイル読み書きクラス。
 */
abstract class TsvFileStore {
  // 以降は読み書き処理

  static void readEntries(final String path, final List<NgUrlRecord> list) throws IOException {
    FileInputStream is = null;
    InputStreamReader isr = null;
    CharLineReader isv = null;
    try {
      is = new FileInputStream(path);
      isr = new InputStreamReader(is, "UTF-8");
      isv = new CharLineReader(isr, 8 * 1024);

      // A null line ends the loop. Empty lines, lines without a TAB, and lines ending right after
      // the TAB are skipped.
      while (true) {
        CharBuilder line = isv.readLine();
        if (line == null) {
          break; // 正常終了
        }

        final int llen = line.length();
        if (llen == 0) {
          continue;
        }

        final char[] linec = line.getBuffer();

        // TAB で区切る
        int tabi = 0;
        // The scan is bounded by llen rather than the buffer size, since the buffer may hold more
        // characters than the line.
        while (tabi < llen && linec[tabi] != '\t') {
          tabi += 1;
        }
        if (tabi >= llen) {
          continue;
        }

        final String url = new String(linec, 0, tabi);
        tabi += 1;
        if (tabi >= llen) {
          continue;
        }

        long timestampValue;
        // Everything after the first TAB is parsed as the timestamp. For "abc\t123", the TAB sits
        // at index 3, giving the url "abc" and the value 123; text such as "12x" fails parseLong
        // and the line is dropped.
        final String timestampEncoded = new String(linec, tabi, llen - tabi);
        try {
          timestampValue = Long.parseLong(timestampEncoded);
        } catch (NumberFormatException ignored) {
          continue;
        }
        list.add(new NgUrlRecord(url, timestampValue));
      }
    } finally {
      // Only the outermost created object is closed; if construction failed partway, the innermost
      // one that exists is closed instead.
      if (isv == null) {
        if (isr == null) {
          if (is == null) {
            // 何もしない
          } else {
            is.close();
          }
        } else {
          isr.close();
        }
      } else {
        isv.close();
      }
    }
  }

  static void writeEntries(String path, List<NgUrlRecord> list) throws IOException {
    FileOutputStream os = null;
    OutputStreamWriter osw = null;
    BufferedWriter bw = null;

    try {
      os = new FileOutputStream(path);
      osw = new OutputStreamWriter(os, "UTF-8");
      bw = new BufferedWriter(osw);

      for (NgUrlRecord r : list) {
        // Each record becomes one line. For example, pattern "abc" registered at 123 is written as
        // "abc", a TAB, "123", then a line separator.
        final String appliedEncoded = Long.toString(r.registered);

        bw.write(r.pattern);
        bw.write('\t');
        bw.write(appliedEncoded);
        bw.newLine();
      }
      bw.flush();

      // Flushing and then syncing the descriptor makes the data reach the disk before close.
      os.getFD().sync();

    } finally {
      if (bw == null) {
        if (osw == null) {
          if (os == null) {
            // 何もしない
          } else {
            os.close();
          }
        } else {
          osw.close();
        }
      } else {
        bw.close();
      }
    }
  }
}
