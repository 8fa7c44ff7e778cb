/*
 * Static helpers for scanning char arrays, checking and normalizing text, removing duplicate
 * strings, and reading or writing whole files as UTF-8. The file methods report failure with null
 * or false instead of throwing.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class TextUtil {
    /**
     * Returns the index of the first ch in [start, end), or -1.
     */
    public static int indexOfChar(char[] cary, int start, int end, int ch) {
        for(; start < end; ++start) {
            if (cary[start] == ch) {
                return start;
            }
        }

        return -1;
    }

    /**
     * Returns the index just past the match, so '=' in "a=b" searched from 0 gives 2; -1 when
     * absent.
     */
    public static int indexOfCharNext(char[] cary, int start, int end, int ch) {
        while(start < end) {
            char compareChar = cary[start++];
            if (compareChar == ch) {
                return start;
            }
        }

        return -1;
    }

    public static int indexOfSequence(char[] chars, int start, int end, char[] searchChars) {
        int n = searchChars.length;
        // Shrinking end means a match may only start where the whole pattern fits before the
        // original end; searchChars must be non-empty, since its first char is read
        // unconditionally.
        end -= n - 1;
        char head = searchChars[0];

        while(start < end) {
            if (chars[start] == head) {
                boolean mismatch = false;
                int j = 1;

                while(j < n) {
                    if (chars[start + j] != searchChars[j]) {
                        mismatch = true;
                        break;
                    }

                    ++j;
                }

                if (!mismatch) {
                    return start;
                }
            }

            ++start;
        }

        return -1;
    }

    public static byte[] getBytes(String text, String charsetName) {
        try {
            return text.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isDigits(String text) {
        if (text == null) {
            return false;
        } else {
            // An empty string counts as all digits; only ASCII 0 to 9 pass.
            int length = text.length();

            for(int i = 0; i < length; ++i) {
                char u = text.charAt(i);
                if (u < '0' || '9' < u) {
                    return false;
                }
            }

            return true;
        }
    }

    public static String normalizeNewlines(String raw) {
        if (raw.length() == 0) {
            return raw;
        } else {
            StringBuilder sb = new StringBuilder();
            char pre = 0;
            char[] r = raw.toCharArray();
            int count = r.length;

            for(int i = 0; i < count; ++i) {
                char c = r[i];
                // A '\n' not preceded by '\r' becomes "\r\n"; after a '\r' it falls through to
                // default and is copied, so "a\nb\r\nc" becomes "a\r\nb\r\nc" and a lone '\r'
                // stays as it is.
                switch(c) {
                    case '\n':
                        if (pre != '\r') {
                            sb.append("\r\n");
                            break;
                        }
                    default:
                        sb.append(c);
                }

                pre = c;
            }

            return sb.toString();
        }
    }

    public static ArrayList distinct(List list) {
        ArrayList al = new ArrayList();
        int size = list.size();
        if (size == 0) {
            return al;
        } else if (size == 1) {
            al.add((String)list.get(0));
            return al;
        } else {
            // Keeps the first occurrence of each string in its original order; every element is
            // cast to String.
            HashMap contained = new HashMap();

            for(int i = 0; i < size; ++i) {
                String e = (String)list.get(i);
                if (contained.get(e) == null) {
                    al.add(e);
                    contained.put(e, e);
                }
            }

            return al;
        }
    }

    public static String readFile(File file) {
        CharBuilder buffer = new CharBuilder(4096);
        InputStreamReader reader = null;
        FileInputStream stream = null;

        try {
            stream = new FileInputStream(file);
            reader = new InputStreamReader(stream, "UTF-8");

            // Loops until readFrom returns -1 at end of stream, taking up to 4096 chars per pass.
            while(buffer.readFrom(reader, 4096) >= 0) {
                ;
            }
        } catch (IOException e) {
            // Open or read failures give null; the finally block closes the reader, which also
            // closes the stream, or only the stream if the reader was never created.
            return null;
        } finally {
            try {
                if (reader == null) {
                    if (stream != null) {
                        stream.close();
                    }
                } else {
                    reader.close();
                }
            } catch (IOException e) {
                // A close failure also returns null, overriding a read that succeeded.
                return null;
            }

        }

        return buffer.toString();
    }

    public static String readFilePath(String path) {
        File file = new File(path);
        return readFile(file);
    }

    public static int skipDigits(char[] chars, int index, int len) {
        // Returns the index of the first non-digit at or after index, or len; an index at or past
        // len returns len, and "12ab" from 0 gives 2.
        if (index >= len) {
            return len;
        } else {
            while(index < len) {
                char c = chars[index];
                if (c < '0' || '9' < c) {
                    break;
                }

                ++index;
            }

            return index;
        }
    }

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Writes straight to the target path as UTF-8, overwriting it, and syncs to disk; returns
     * false if opening, writing or closing throws.
     */
    public static boolean writeFile(String str, String filePath) {
        OutputStreamWriter writer = null;
        FileOutputStream stream = null;

        try {
            stream = new FileOutputStream(filePath);
            writer = new OutputStreamWriter(stream, "UTF-8");
            writer.write(str);
            writer.flush();
            stream.getFD().sync();
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (writer == null) {
                    if (stream != null) {
                        stream.close();
                    }
                } else {
                    writer.close();
                }
            } catch (IOException e) {
                return false;
            }

        }

        return true;
    }
}
