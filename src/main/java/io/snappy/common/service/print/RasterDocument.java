package io.snappy.common.service.print;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Document-level commands of the Star raster (graphic) mode. The raster lines themselves come from
 * StarBitmap and go between BeginDocumentCommandData and EndDocumentCommandData.
 */
public class RasterDocument {

    /**
     * Print quality, sent as ESC * r Q n NUL.
     */
    public enum RasSpeed {
        Full("0"),
        Medium("1"),
        Low("2");

        private final String value;

        RasSpeed(String value) {
            this.value = value;
        }
    }

    /**
     * What the printer does at a page break (ESC * r F n NUL) or at the end of the document
     * (ESC * r E n NUL).
     */
    public enum RasPageEndMode {
        Default("0"),
        None("1"),
        FeedToCutter("2"),
        FeedAndFullCut("9"),
        FeedAndPartialCut("13");

        private final String value;

        RasPageEndMode(String value) {
            this.value = value;
        }
    }

    /**
     * Top margin, sent as ESC * r T n NUL.
     */
    public enum RasTopMargin {
        Standard("0"),
        Small("1");

        private final String value;

        RasTopMargin(String value) {
            this.value = value;
        }
    }

    private static final Charset ASCII = Charset.forName("US-ASCII");

    private RasSpeed speed;
    private RasPageEndMode pageEndMode;
    private RasPageEndMode endOfDocumentMode;
    private RasTopMargin topMargin;
    private int pageLength;
    private int leftMargin;
    private int rightMargin;

    /**
     * A page length of 0 means continuous paper. Margins are in dots.
     */
    public RasterDocument(RasSpeed speed, RasPageEndMode pageEndMode, RasPageEndMode endOfDocumentMode,
                          RasTopMargin topMargin, int pageLength, int leftMargin, int rightMargin) {
        this.speed = speed;
        this.pageEndMode = pageEndMode;
        this.endOfDocumentMode = endOfDocumentMode;
        this.topMargin = topMargin;
        this.pageLength = pageLength;
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
    }

    /**
     * Enters raster mode and sets quality, top margin, page length, margins and the page-end and
     * end-of-document actions.
     */
    public byte[] BeginDocumentCommandData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "\u001b*rA");
        write(out, "\u001b*rQ" + speed.value + "\u0000");
        write(out, "\u001b*rT" + topMargin.value + "\u0000");
        write(out, "\u001b*rP" + pageLength + "\u0000");
        write(out, "\u001b*rml" + leftMargin + "\u0000");
        write(out, "\u001b*rmr" + rightMargin + "\u0000");
        write(out, "\u001b*rF" + pageEndMode.value + "\u0000");
        write(out, "\u001b*rE" + endOfDocumentMode.value + "\u0000");
        return out.toByteArray();
    }

    /**
     * ESC FF NUL: ends the page and runs the page-end action.
     */
    public byte[] PageBreakCommandData() {
        return new byte[]{0x1b, 0x0c, 0x00};
    }

    /**
     * ESC FF EOT runs the end-of-document action, then ESC * r B leaves raster mode.
     */
    public byte[] EndDocumentCommandData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "\u001b\u000c\u0004");
        write(out, "\u001b*rB");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String command) {
        byte[] bytes = command.getBytes(ASCII);
        out.write(bytes, 0, bytes.length);
    }
}
