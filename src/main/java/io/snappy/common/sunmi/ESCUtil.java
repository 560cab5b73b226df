package io.snappy.common.sunmi;

import java.nio.charset.Charset;

/**
 * ESC/POS commands understood by the Sunmi built-in printer.
 */
public class ESCUtil {
    private static final byte ESC = 0x1b;
    private static final byte FS = 0x1c;
    private static final byte GS = 0x1d;
    private static final byte LF = 0x0a;

    /**
     * ESC E 1
     */
    public static byte[] boldOn() {
        return new byte[]{ESC, 'E', 1};
    }

    /**
     * ESC E 0
     */
    public static byte[] boldOff() {
        return new byte[]{ESC, 'E', 0};
    }

    /**
     * ESC a n with n 0, 1 or 2.
     */
    public static byte[] alignLeft() {
        return new byte[]{ESC, 'a', 0};
    }

    public static byte[] alignCenter() {
        return new byte[]{ESC, 'a', 1};
    }

    public static byte[] alignRight() {
        return new byte[]{ESC, 'a', 2};
    }

    /**
     * lineNum line feeds.
     */
    public static byte[] nextLine(int lineNum) {
        byte[] result = new byte[lineNum];
        for (int i = 0; i < lineNum; i++) {
            result[i] = LF;
        }
        return result;
    }

    /**
     * A model 2 QR code of the UTF-8 content through GS ( k: module size in dots, error
     * correction 0 (L) to 3 (H), store, then print. A line feed follows.
     */
    public static byte[] getPrintQRCode(String code, int moduleSize, int errorLevel) {
        byte[] data = code.getBytes(Charset.forName("UTF-8"));
        int storeLength = data.length + 3;
        byte[][] parts = {
                {GS, '(', 'k', 4, 0, 49, 65, 50, 0},
                {GS, '(', 'k', 3, 0, 49, 67, (byte) moduleSize},
                {GS, '(', 'k', 3, 0, 49, 69, (byte) (48 + errorLevel)},
                {GS, '(', 'k', (byte) (storeLength % 256), (byte) (storeLength / 256), 49, 80, 48},
                data,
                {GS, '(', 'k', 3, 0, 49, 81, 48},
                {LF},
        };
        int total = 0;
        for (byte[] part : parts) {
            total += part.length;
        }
        byte[] result = new byte[total];
        int i = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, i, part.length);
            i += part.length;
        }
        return result;
    }

    /**
     * FS &: leaves single-byte character mode, so multi-byte text is printed as such.
     */
    public static byte[] singleByteOff() {
        return new byte[]{FS, '&'};
    }

    /**
     * FS C n: selects the character encoding; on Sunmi printers 0xff is UTF-8.
     */
    public static byte[] setCodeSystem(byte charset) {
        return new byte[]{FS, 'C', charset};
    }
}
