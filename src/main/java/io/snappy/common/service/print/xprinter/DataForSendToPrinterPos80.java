package io.snappy.common.service.print.xprinter;

import java.nio.charset.Charset;

/**
 * ESC/POS commands for 80 mm receipt printers.
 */
public class DataForSendToPrinterPos80 {
    private static final byte ESC = 0x1b;
    private static final byte GS = 0x1d;
    private static final byte LF = 0x0a;

    /**
     * ESC @: clears the print buffer and restores the default settings.
     */
    public static byte[] initializePrinter() {
        return new byte[]{ESC, '@'};
    }

    /**
     * LF: prints the buffer and feeds one line.
     */
    public static byte[] printAndFeedLine() {
        return new byte[]{LF};
    }

    /**
     * ESC E n: bold on when the lowest bit of n is 1.
     */
    public static byte[] selectOrCancelBoldModel(int n) {
        return new byte[]{ESC, 'E', (byte) n};
    }

    /**
     * GS ! n: the high nibble is the width multiplier - 1 and the low nibble the height
     * multiplier - 1.
     */
    public static byte[] selectCharacterSize(int n) {
        return new byte[]{GS, '!', (byte) n};
    }

    /**
     * ESC a n: 0 left, 1 center, 2 right.
     */
    public static byte[] selectAlignment(int n) {
        return new byte[]{ESC, 'a', (byte) n};
    }

    /**
     * GS ( k functions 165, 167, 169, 180 and 181 of symbol type 49: select model 2, set the module
     * size in dots, set the error correction level (48 L, 49 M, 50 Q, 51 H), store the content and
     * print it.
     */
    public static byte[] printQRcode(int moduleSize, int errorLevel, String content) {
        byte[] data = content.getBytes(Charset.forName("UTF-8"));
        int storeLength = data.length + 3;
        byte[] command = new byte[9 + 8 + 8 + 8 + data.length + 8];
        int i = 0;
        byte[][] parts = {
                {GS, '(', 'k', 4, 0, 49, 65, 50, 0},
                {GS, '(', 'k', 3, 0, 49, 67, (byte) moduleSize},
                {GS, '(', 'k', 3, 0, 49, 69, (byte) errorLevel},
                {GS, '(', 'k', (byte) (storeLength % 256), (byte) (storeLength / 256), 49, 80, 48},
                data,
                {GS, '(', 'k', 3, 0, 49, 81, 48},
        };
        for (byte[] part : parts) {
            System.arraycopy(part, 0, command, i, part.length);
            i += part.length;
        }
        return command;
    }

    /**
     * GS V m n: with m 65 (0x41) or 66 (0x42), feeds the paper by n motion units to the cutting
     * position and then makes a full (65) or partial (66) cut.
     */
    public static byte[] selectCutPagerModerAndCutPager(int m, int n) {
        return new byte[]{GS, 'V', (byte) m, (byte) n};
    }
}
