/*
 * Mutable holder for one printed column. It holds the text, a numeric text size, an alternative
 * TEXT_SIZE, bold, offset, alignment and a red flag, all set by the single constructor and all
 * publicly writable.
 */
package io.snappy.common.service.print;

public class PrintColumn {
    public String s;
    public int textSize;
    public SnappyPrintAdapter.TEXT_SIZE altTextSize;
    public boolean bold;
    public int offset;
    public SnappyPrintAdapter.ALIGNMENT alignment;
    public boolean red;

    public PrintColumn(String text, int textSize, SnappyPrintAdapter.TEXT_SIZE altTextSize, boolean bold, int offset, SnappyPrintAdapter.ALIGNMENT alignment, boolean red) {
        super();
        this.s = text;
        this.textSize = textSize;
        this.altTextSize = altTextSize;
        this.bold = bold;
        this.offset = offset;
        this.alignment = alignment;
        this.red = red;
    }
}
