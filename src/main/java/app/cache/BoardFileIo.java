/*
 * Reads and writes a board list as a tab-separated UTF-8 text file. A category is a line holding
 * its name, a tab and a flag digit. It is followed by link lines that start with a tab and hold a
 * URL, a tab and a title. readBoardList runs one reused instance of each nested parser over every
 * line and groups links under the most recent header; writeBoardList emits the same layout.
 */
package app.cache;

import com.gmail.aosoan.util.AoLog;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;

abstract class BoardFileIo {
    /**
     * Empty lines are skipped, and link lines seen before any header are dropped because category
     * is still null. A category is added to the result only when the next header or the end of
     * file is reached.
     */
    static com.gmail.aosoan.ciisaa.boardlists.BoardList readBoardList(String path) throws IOException {
        com.gmail.aosoan.ciisaa.boardlists.BoardList result = new com.gmail.aosoan.ciisaa.boardlists.BoardList();
        BoardFileIo.BoardHeader header = new BoardFileIo.BoardHeader();
        BoardFileIo.BoardLink link = new BoardFileIo.BoardLink();
        com.gmail.aosoan.ciisaa.boardlists.BoardList2 category = null;
        InputStreamReader reader = null;
        app.util.CharLineReader lineReader = null;
        FileInputStream stream = null;

        try {
            stream = new FileInputStream(path);
            reader = new InputStreamReader(stream, "UTF-8");
            lineReader = new app.util.CharLineReader(reader);

            while (true) {
                app.util.CharBuilder line = lineReader.readLine();
                if (line == null) {
                    // The last category has no following header, so it is flushed here at end of
                    // file.
                    if (category != null) {
                        result.add(category);
                    }

                    return result;
                }

                int length = line.length();
                if (length != 0) {
                    char[] chars = line.getBuffer();
                    // Lines starting with a tab are links of the current category.
                    if (chars[0] != '\t') {
                        if (category != null) {
                            result.add(category);
                        }

                        // For example "Misc\t1" gives name "Misc" with enabled true.
                        header.parse(chars, length);
                        category = new com.gmail.aosoan.ciisaa.boardlists.BoardList2(header.name, header.enabled);
                    } else {
                        link.parse(chars, length);
                        // A link whose URL failed to parse leaves url null and is skipped.
                        if (category != null && link.url != null) {
                            category.addSubject(new com.gmail.aosoan.subjects.SubjectInfo(link.url, link.title));
                        }
                    }
                }
            }
        } finally {
            // Closes only the outermost reader that was actually constructed, so a failure partway
            // through opening still closes what was opened before it.
            if (lineReader == null) {
                if (reader == null) {
                    if (stream != null) {
                        stream.close();
                    }
                } else {
                    reader.close();
                }
            } else {
                lineReader.close();
            }

        }
    }

    /**
     * Overwrites the file at path with every category in order; the flag digit written is "1" or
     * "0" from isFlagged.
     */
    public static void writeBoardList(String path, com.gmail.aosoan.ciisaa.boardlists.BoardList list) throws IOException {
        BufferedWriter writer = null;
        OutputStreamWriter streamWriter = null;
        FileOutputStream stream = null;

        try {
            stream = new FileOutputStream(path);
            streamWriter = new OutputStreamWriter(stream, "UTF-8");
            writer = new BufferedWriter(streamWriter);
            int count = list.size();

            for(int index = 0; index < count; ++index) {
                com.gmail.aosoan.ciisaa.boardlists.BoardList2 category = (com.gmail.aosoan.ciisaa.boardlists.BoardList2)list.get(index);
                writer.write(category.getName());
                writer.write("\t");
                writer.write(category.isFlagged() ? "1" : "0");
                writer.newLine();
                int subjectCount = category.size();

                for(int subjectIndex = 0; subjectIndex < subjectCount; ++subjectIndex) {
                    com.gmail.aosoan.subjects.SubjectInfo subject = category.getSubject(subjectIndex);
                    writer.write("\t");
                    writer.write(subject.getUrlString());
                    writer.write("\t");
                    writer.write(subject.getName());
                    writer.newLine();
                }
            }

            // Flushes the buffered text, then syncs the descriptor so the bytes reach the storage
            // device before the method returns.
            writer.flush();
            stream.getFD().sync();
        } finally {
            // Same outermost-only close as in readBoardList.
            if (writer == null) {
                if (streamWriter == null) {
                    if (stream != null) {
                        stream.close();
                    }
                } else {
                    streamWriter.close();
                }
            } else {
                writer.close();
            }

        }

    }

    /**
     * Reused parser for one link line; after parse, url is null when the text between the leading
     * tab and the next tab is not a valid URL.
     */
    private static class BoardLink {
        URL url;
        String title;

        void parse(char[] chars, int length) {
            this.url = null;
            this.title = "";
            int pos = 0;

            while(true) {
                ++pos;
                if (pos >= length) {
                    break;
                }

                if (chars[pos] == '\t') {
                    break;
                }
            }

            String urlText = new String(chars, 1, pos - 1);

            try {
                this.url = new URL(urlText);
            } catch (MalformedURLException e) {
                AoLog.d(e.toString());
                return;
            }

            // Skips the separating tab; a line without a title leaves title empty.
            ++pos;
            if (pos < length) {
                this.title = new String(chars, pos, length - pos);
                this.title = this.title.trim();
            }

        }
    }

    /**
     * Reused parser for one header line: name is the trimmed text before the first tab, or the
     * whole line when there is no tab.
     */
    private static class BoardHeader {
        String name;
        boolean enabled;

        void parse(char[] chars, int length) {
            this.name = "";
            this.enabled = false;
            int pos = 0;

            while(true) {
                ++pos;
                if (pos >= length) {
                    break;
                }

                if (chars[pos] == '\t') {
                    break;
                }
            }

            this.name = new String(chars, 0, pos);
            this.name = this.name.trim();
            ++pos;
            if (pos < length) {
                // Any character other than '0' after the tab enables the category; a missing flag
                // leaves it disabled.
                if (chars[pos] != '0') {
                    this.enabled = true;
                }

            }
        }
    }
}
