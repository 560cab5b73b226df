package io.snappy.common.sunmi;

/**
 * Printed widths of encoded text, for column layout. Callers pass UTF-8 bytes: a character of
 * one or two bytes (ASCII, Latin and other alphabetic scripts) is one column wide, while a
 * character of three or four bytes (Chinese, Japanese, Korean, emoji) is two columns wide, as the
 * printer prints it in its double-byte font.
 */
public class BytesUtil {

    /**
     * Width of the whole text in printer columns. For example "Tea" is 3 and "奶茶" is 4.
     */
    public static int getStringLength(byte[] bytes) {
        int width = 0;
        int i = 0;
        while (i < bytes.length) {
            int length = sequenceLength(bytes[i]);
            width += length >= 3 ? 2 : 1;
            i += length;
        }
        return width;
    }

    /**
     * Number of Java chars that fit in the given width, to be used with String.substring(0, n). A
     * double-width character that would cross the limit is left out, and a four-byte character
     * counts as two chars (a surrogate pair).
     */
    public static int getSubstringIndex(byte[] bytes, int width) {
        int used = 0;
        int chars = 0;
        int i = 0;
        while (i < bytes.length) {
            int length = sequenceLength(bytes[i]);
            int charWidth = length >= 3 ? 2 : 1;
            if (used + charWidth > width) {
                break;
            }
            used += charWidth;
            chars += length == 4 ? 2 : 1;
            i += length;
        }
        return chars;
    }

    /**
     * Length of the UTF-8 sequence starting with this byte; a stray continuation byte counts as one.
     */
    private static int sequenceLength(byte lead) {
        int b = lead & 0xff;
        if (b >= 0xf0) return 4;
        if (b >= 0xe0) return 3;
        if (b >= 0xc0) return 2;
        return 1;
    }
}
