package io.snappy.common.service.print;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Turns a bitmap into 1-bit Star raster lines. The image is scaled down to maxWidth when it is
 * wider, then each pixel becomes black or white, by a luminance threshold or by Floyd-Steinberg
 * error diffusion when dithering is on.
 */
public class StarBitmap {
    private static final int THRESHOLD = 128;

    private final int width;
    private final int height;
    /**
     * One entry per pixel, row by row; true is a black dot.
     */
    private final boolean[] black;

    public StarBitmap(Bitmap picture, boolean dithering, int maxWidth) {
        Bitmap source = picture;
        if (maxWidth > 0 && picture.getWidth() > maxWidth) {
            int scaledHeight = Math.max(1, Math.round(picture.getHeight() * (float) maxWidth / picture.getWidth()));
            source = Bitmap.createScaledBitmap(picture, maxWidth, scaledHeight, true);
        }
        width = source.getWidth();
        height = source.getHeight();

        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        // Luminance with transparent pixels blended over white paper
        int[] gray = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int lum = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            int alpha = Color.alpha(p);
            gray[i] = (lum * alpha + 255 * (255 - alpha)) / 255;
        }

        black = new boolean[pixels.length];
        if (dithering) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int i = y * width + x;
                    int oldValue = gray[i];
                    int newValue = oldValue < THRESHOLD ? 0 : 255;
                    black[i] = newValue == 0;
                    int error = oldValue - newValue;
                    if (x + 1 < width) gray[i + 1] += error * 7 / 16;
                    if (y + 1 < height) {
                        if (x > 0) gray[i + width - 1] += error * 3 / 16;
                        gray[i + width] += error * 5 / 16;
                        if (x + 1 < width) gray[i + width + 1] += error / 16;
                    }
                }
            }
        } else {
            for (int i = 0; i < gray.length; i++) {
                black[i] = gray[i] < THRESHOLD;
            }
        }
    }

    /**
     * One "b n1 n2 d1...dk" raster transfer per image row, with the most significant bit as the
     * leftmost dot. With compression, trailing white bytes are dropped from each row and runs of
     * blank rows become a single ESC * r Y n NUL paper move.
     */
    public byte[] getImageRasterDataForPrinting_Standard(boolean compressRasterData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bytesPerRow = (width + 7) / 8;
        byte[] row = new byte[bytesPerRow];
        int blankRows = 0;

        for (int y = 0; y < height; y++) {
            Arrays.fill(row, (byte) 0);
            int used = 0;
            for (int x = 0; x < width; x++) {
                if (black[y * width + x]) {
                    row[x / 8] |= (byte) (0x80 >> (x % 8));
                    used = x / 8 + 1;
                }
            }

            if (!compressRasterData) {
                writeRow(out, row, bytesPerRow);
            } else if (used == 0) {
                blankRows++;
            } else {
                blankRows = flushBlankRows(out, blankRows);
                writeRow(out, row, used);
            }
        }
        flushBlankRows(out, blankRows);
        return out.toByteArray();
    }

    private static void writeRow(ByteArrayOutputStream out, byte[] row, int length) {
        out.write('b');
        out.write(length % 256);
        out.write(length / 256);
        out.write(row, 0, length);
    }

    private static int flushBlankRows(ByteArrayOutputStream out, int blankRows) {
        if (blankRows > 0) {
            byte[] move = ("\u001b*rY" + blankRows + "\u0000").getBytes(Charset.forName("US-ASCII"));
            out.write(move, 0, move.length);
        }
        return 0;
    }
}
