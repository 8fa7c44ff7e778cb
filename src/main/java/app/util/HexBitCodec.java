/*
 * Turns text into an uppercase hex string and back through a reversible byte scramble. encodeText
 * takes the UTF-8 bytes, rotates the whole nibble sequence, regroups each byte's bits with
 * permuteLow and prints two hex digits per byte. decodeHexText validates and parses the digits,
 * applies permuteHigh, rotates the nibbles back and decodes UTF-8, so each step is undone by its
 * partner in reverse order.
 */
package app.util;

import java.io.UnsupportedEncodingException;

public abstract class HexBitCodec {
    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    private static String toHex(byte[] data) {
        int len = data.length;
        char[] chars = HEX_DIGITS;
        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < len; ++i) {
            int b = data[i];
            // b is sign-extended from the byte, so masking keeps just the nibble: byte -1 gives
            // "FF".
            sb.append(chars[b >> 4 & 15]);
            sb.append(chars[b & 15]);
        }

        return sb.toString();
    }

    public static String decodeHexText(String encoded) {
        if (encoded == null) {
            return null;
        } else {
            int len = encoded.length();
            if (len == 0) {
                return "";
            } else if ((len & 1) != 0) {
                return "";
            } else {
                char[] cbuf = encoded.toCharArray();

                for(int i = 0; i < len; ++i) {
                    char c = cbuf[i];
                    if ((48 > c || c > 57) && (65 > c || c > 70)) {
                        return "";
                    }
                }

                // Example with "06": parsed to 0x06, permuteHigh moves bits 2 and 1 to bits 4 and
                // 2 giving 0x14, and rotating back yields 0x41, the UTF-8 byte of "A".
                byte[] scrambled = unpermute(parseHex(cbuf));

                try {
                    return new String(scrambled, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    // Inverse of permuteLow: spreads the high nibble over the odd bits and the low nibble over the even bits.
    private static byte permuteHigh(byte n) {
        // Exact mapping: bits 7, 6, 5, 4 go to 7, 5, 3, 1 and bits 3, 2, 1, 0 to 6, 4, 2, 0.
        int x = n >> 4 & 1;
        int x0 = (n >> 7 & 1 | 0) << 2;
        int x1 = (n >> 6 & 1 | x0) << 2;
        int x2 = (n >> 5 & 1 | x1) << 2;
        int y = (n >> 3 & 1 | 0) << 2;
        int y0 = (n >> 2 & 1 | y) << 2;
        int y1 = (n >> 1 & 1 | y0) << 2;
        int y2 = n & 1 | y1;
        return (byte)((x | x2) << 1 | y2);
    }

    private static byte[] unpermute(byte[] data) {
        int len = data.length;
        byte[] huffled = new byte[len];

        for(int i = 0; i < len; ++i) {
            huffled[i] = permuteHigh(data[i]);
        }

        return rotateNibblesBack(huffled);
    }

    public static String encodeText(String rawText) {
        if (rawText == null) {
            return null;
        } else if (rawText.length() == 0) {
            return "";
        } else {
            byte[] data;
            try {
                data = rawText.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }

            // Example: "A" is 0x41; with one byte the rotation just swaps nibbles to 0x14,
            // permuteLow moves bits 4 and 2 into bits 2 and 1 as 0x06, and the result is "06".
            return toHex(scramble(data));
        }
    }

    // Gathers the odd bits into the high nibble and the even bits into the low nibble.
    private static byte permuteLow(byte n) {
        // Exact mapping: bits 7, 5, 3, 1 go to 7, 6, 5, 4 and bits 6, 4, 2, 0 to 3, 2, 1, 0.
        int x = n >> 1 & 1;
        int x0 = (n >> 7 & 1 | 0) << 1;
        int x1 = (n >> 5 & 1 | x0) << 1;
        int x2 = (n >> 3 & 1 | x1) << 1;
        int y = (n >> 6 & 1 | 0) << 1;
        int y0 = (n >> 4 & 1 | y) << 1;
        int y1 = (n >> 2 & 1 | y0) << 1;
        int y2 = n & 1 | y1;
        return (byte)((x | x2) << 4 | y2);
    }

    private static byte[] scramble(byte[] data) {
        byte[] rotated = rotateNibbles(data);
        int len = rotated.length;
        byte[] pychize = new byte[len];

        for(int i = 0; i < len; ++i) {
            pychize[i] = permuteLow(rotated[i]);
        }

        return pychize;
    }

    private static int hexValue(char c) {
        int u;
        if ('0' <= c && c <= '9') {
            u = c - 48;
        } else if ('A' <= c && c <= 'F') {
            // Returns -1 for any other char, which decodeHexText rules out before parsing.
            u = c - 65 + 10;
        } else {
            u = -1;
        }

        return u;
    }

    private static byte[] parseHex(char[] eCh) {
        int len = eCh.length;
        byte[] e = new byte[len / 2];
        int i = 0;

        for(; i < e.length; ++i) {
            int i0 = i << 1;
            int b = (hexValue(eCh[i0]) << 4 | hexValue(eCh[i0 + 1])) & 255;
            e[i] = (byte)b;
        }

        return e;
    }

    // Shifts the nibble sequence one place to the left.
    private static byte[] rotateNibbles(byte[] data) {
        int len = data.length;
        // With nibbles n0 to n(2L-1), output byte k pairs n(2k+1) with n(2k+2) and the last byte
        // pairs n(2L-1) with n0. len must be at least 1, which encodeText ensures by rejecting
        // empty text.
        int[] n = new int[len * 2];
        int idx = 0;

        for(int i = 0; i < len; ++i) {
            byte b = data[i];
            n[idx++] = b >> 4 & 15;
            n[idx++] = b & 15;
        }

        byte[] out = new byte[len];
        idx = 0;
        int e = n.length - 1;
        int i = 1;

        while(i < e) {
            int h = n[i++];
            int l = n[i++];
            out[idx++] = (byte)(h << 4 | l);
        }

        out[len - 1] = (byte)(n[e] << 4 | n[0]);

        return out;
    }

    // Shifts the nibble sequence one place to the right.
    private static byte[] rotateNibblesBack(byte[] data) {
        int len = data.length;
        int[] n = new int[len * 2];
        int idx = 0;

        for(int i = 0; i < len; ++i) {
            byte b = data[i];
            n[idx++] = b >> 4 & 15;
            n[idx++] = b & 15;
        }

        byte[] out = new byte[len];
        idx = 0;
        int e = n.length - 1;
        int i = 1;
        // The first output byte pairs the last nibble with the first, undoing the wrap done by
        // rotateNibbles; the loop restores the rest in order.
        out[idx++] = (byte)(n[e] << 4 | n[0]);

        while(i < e) {
            int h = n[i++];
            int l = n[i++];
            out[idx++] = (byte)(h << 4 | l);
        }

        return out;
    }
}
