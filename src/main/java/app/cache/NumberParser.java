/*
 * Reads the text before the next "<>" as a decimal int, leaving value -1 when it is empty,
 * negative or not a number, and returns the index past the '>'.
 */
package app.cache;

class NumberParser {
    int value = -1; // parsed value, or -1

    int parseNumber(char[] chars, int start) {
        int i = start;
        value = -1;
        for (; ; ) {
            if (chars[i] == '<') {
                ++i;
                if (chars[i] == '>') break;
            }
            i++;
        }
        String s = new String(chars, start, i - 1 - start);
        int num = -1;
        try {
            num = Integer.parseInt(s);
        } catch (NumberFormatException ignored) {
        }
        if (num >= 0) {
            value = num;
        }
        return i + 1;
    }

}
