/*
 * Turns a timestamp string of the form year/month/day time into epoch milliseconds in the fixed
 * GMT+09:00 zone. A single index, h_dt, walks a char array. The year must be exactly four digits.
 * Month, day, hour, minute and second each take one or two digits, followed by up to three
 * fractional digits. Any unexpected character, or reaching the end before the seconds, returns 0,
 * the failure value. Field ranges are not checked; the calendar receives the numbers as read.
 */
package com.gmail.aosoan.download.sure;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * タイムスタンプを解析するためのクラス.
 */
abstract class TimestampParser {

    /**
     * 「yyyy/M/d H:m:s[.SSS]」形式 (GMT+09:00) の文字列をエポックミリ秒に変換する.
     * 解析できなければ 0 を返す.
     */
    static long parseTimestamp(String str) {
        if (str == null) return 0;
        char[] chars = str.toCharArray();
        int len = chars.length;
        if (len == 0) return 0;
        int h_dt = 0;
        char c = chars[h_dt];
        if (c < '0' || c > '9') return 0;
        h_dt++;
        if (h_dt >= len) return 0;
        c = chars[h_dt];
        if (c < '0' || c > '9') return 0;
        h_dt++;
        if (h_dt >= len) return 0;
        c = chars[h_dt];
        if (c < '0' || c > '9') return 0;
        h_dt++;
        if (h_dt >= len) return 0;
        c = chars[h_dt];
        if (c < '0' || c > '9') return 0;
        // Digits "1234" give ((1*10+2)*10+3)*10+4 = 1234.
        int year = (((chars[h_dt - 3] - '0') * 10
                + (chars[h_dt - 2] - '0')) * 10
                + (chars[h_dt - 1] - '0')) * 10
                + (c - '0');
        h_dt++;
        if (h_dt >= len) return 0;
        c = chars[h_dt];
        if (c != '/') return 0;

        h_dt++;
        if (h_dt >= len) return 0;
        c = chars[h_dt];
        if (c < '0' || c > '9') return 0;
        int month = (c - '0');
        h_dt++;
        if (h_dt >= len) return 0;
        c = chars[h_dt];
        // A '/' right after the first digit means a one-digit month, as in "3/". Otherwise a
        // second digit must follow, and then a '/'.
        if (c != '/') {
            if (c < '0' || c > '9') return 0;
            month = (month * 10) + (c - '0');
            h_dt++;
            if (h_dt >= len) return 0;
            c = chars[h_dt];
            if (c != '/') return 0;
        }

        h_dt++;
        if (h_dt >= len) return 0;
        c = chars[h_dt];
        if (c < '0' || c > '9') return 0;
        int date = (c - '0');
        h_dt++;
        if (h_dt >= len) return 0;
        c = chars[h_dt];
        // The day ends at the first non-digit, which the loop below skips. A third digit rejects
        // the string.
        if (c >= '0' && c <= '9') {
            date = (date * 10) + (c - '0');
            h_dt++;
            if (h_dt >= len) return 0;
            c = chars[h_dt];
            if (c >= '0' && c <= '9') return 0;
        }

        // 日付と時刻の間の区切り文字を読み飛ばす
        do {
            h_dt++;
            if (h_dt >= len) return 0;
            c = chars[h_dt];
        } while (c < '0' || c > '9');
        int hours = (c - '0');
        h_dt++;
        if (h_dt >= len) return 0;
        c = chars[h_dt];
        if (c != ':') {
            if (c < '0' || c > '9') return 0;
            hours = (hours * 10) + (c - '0');
            h_dt++;
            if (h_dt >= len) return 0;
            c = chars[h_dt];
            if (c != ':') return 0;
        }

        h_dt++;
        if (h_dt >= len) return 0;
        c = chars[h_dt];
        if (c < '0' || c > '9') return 0;
        int minutes = (c - '0');
        h_dt++;
        if (h_dt >= len) return 0;
        c = chars[h_dt];
        if (c != ':') {
            if (c < '0' || c > '9') return 0;
            minutes = (minutes * 10) + (c - '0');
            h_dt++;
            if (h_dt >= len) return 0;
            c = chars[h_dt];
            if (c != ':') return 0;
        }

        h_dt++;
        if (h_dt >= len) return 0;
        c = chars[h_dt];
        if (c < '0' || c > '9') return 0;
        int seconds = (c - '0');
        h_dt++;
        // The seconds may end the string. A second digit is optional, and a third rejects the
        // input.
        if (h_dt < len) {
            c = chars[h_dt];
            if (c >= '0' && c <= '9') {
                seconds = (seconds * 10) + (c - '0');
                h_dt++;
                if (h_dt < len) {
                    c = chars[h_dt];
                    if (c >= '0' && c <= '9') return 0;
                }
            }
        }

        int millis = 0;
        // c still holds the character after the seconds. Anything other than '.' there is ignored,
        // together with the rest of the string.
        if (h_dt < len) {
            if (c == '.') {
                h_dt++;
                if (h_dt < len) {
                    c = chars[h_dt];
                    if (c >= '0' && c <= '9') {
                        // Digits are read as written, so ".123" gives 123 ms; digits after the
                        // third are ignored.
                        millis = (c - '0');
                        h_dt++;
                        if (h_dt < len) {
                            c = chars[h_dt];
                            if (c >= '0' && c <= '9') {
                                millis = (millis * 10) + (c - '0');
                                h_dt++;
                                if (h_dt < len) {
                                    c = chars[h_dt];
                                    if (c >= '0' && c <= '9') {
                                        millis = (millis * 10) + (c - '0');
                                    }
                                } // if
                            }
                        } // if
                    }
                } // if
            }
        } // if

        // The fields are interpreted in GMT+09:00 whatever the device time zone is.
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT+09:00"));
        // Calendar months are zero-based, so month 3 read from the text is set as 2.
        cal.set(year, month - 1, date, hours, minutes, seconds);
        cal.set(Calendar.MILLISECOND, millis);

        return cal.getTimeInMillis();
    }


}
