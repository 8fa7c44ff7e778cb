/*
 * Parses a slice of a char buffer holding a reference such as 123-ab into a label, the number
 * before the first dash, and a value derived from that number. With no dash, the whole slice
 * becomes the label and both numbers stay 0.
 */
package com.gmail.aosoan.download.sure;

import com.gmail.aosoan.util.AoLog;

public class ResNumber {
    /**
     * 文字列表現です。'-' 以降がある場合、先頭は '?' に置き換えられます。
     */
    public final char[] label;

    /**
     * '-' より前の番号です。
     */
    public final long number;

    /**
     * 番号から算出した値です。
     */
    public final long checkDigit;

    /**
     * 指定された範囲のテキストで作成します。
     * @param buffer 番号のテキストです。
     * @param offset 開始位置です。
     * @param end 終了位置です。
     */
    public ResNumber(char[] buffer, int offset, int end) {
      int dash = -1;
      for (int i = offset; i < end; ++i) {
        if (buffer[i] == '-') {
          dash = i;
          break;
        }
      }

      if (dash < 0) {
        int length = end - offset;
        this.label = new char[length];
        System.arraycopy(buffer, offset, this.label, 0, length);
        this.number = 0;
        this.checkDigit = 0;
      } else {
        // Example: 123-ab gives the label ?ab and the number 123.
        int length = end - dash;
        this.label = new char[length];
        System.arraycopy(buffer, dash, this.label, 0, length);
        this.label[0] = '?';

        String numStr = new String(buffer, offset, dash - offset);
        long num;
        try {
          num = Long.parseLong(numStr);
        } catch (NumberFormatException nfe) {
          AoLog.d(nfe.toString());
          // A prefix that is not a valid long is logged and treated as 0, which leaves number and
          // checkDigit both 0.
          num = 0;
        }
        if (num == 0) {
          this.number = 0;
          this.checkDigit = 0;
        } else {
          this.number = num;
          this.checkDigit = this.computeCheckDigit(num);
        }
      }
    }

    /**
     * 番号の十の位と一の位から値を算出します。
     * どちらかが 2 未満なら 0 です。
     * @param number 番号
     * @return 算出した値です。
     */
    private long computeCheckDigit(long number) {
      int valTens = (int) ((number / 10L) % 10);
      int valOnes = (int) (number % 10L);

      if (valTens < 2 || valOnes < 2) {
        return 0;
      }

      long valHundreds = number / 100L;
      // Example: 9922 has tens 2 and ones 2, so valTmp is 99 + (2 - 2 - 5) = 94, and the result is
      // 94 / 12 = 7 with integer division.
      long valTmp = valHundreds + (valTens - valOnes - 5);
      long valChecksum = valTmp / (valTens * valOnes * 3);
      return valChecksum;
    }
}
