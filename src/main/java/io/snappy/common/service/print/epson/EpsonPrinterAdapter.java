/*
 * Adapts the app's printing interface to the Epson ePOS2 printer SDK. print() builds a Printer for
 * the configured model and lets the delegate call the text, column and divider methods, which only
 * queue commands in that printer's buffer. It then connects, adds a cut and sends the job, and the
 * receive listener disconnects and reports the result. The printer field is shared state that
 * holds a value only while print() runs, so the queuing methods need to be called during that
 * window. Column rows use a fixed 48-character width, and any string holding a multi-byte
 * character counts double.
 */
package io.snappy.common.service.print.epson;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.epson.epos2.Epos2CallbackCode;
import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;

import io.snappy.common.activity.setting.PrinterConfiguration;
import io.snappy.common.service.print.PadResult;
import io.snappy.common.service.print.PrintCallback;
import io.snappy.common.service.print.PrintColumn;
import io.snappy.common.service.print.PrintDelegate;
import io.snappy.common.service.print.SnappyPrintAdapter;
import io.snappy.common.util.GenericCallback;
import io.snappy.common.util.Utils;

import java.nio.charset.Charset;

public class EpsonPrinterAdapter implements SnappyPrintAdapter {

    /**
     * Full-width divider string, returned unchanged by getLineDivider() and printed centred by
     * printLineDivider().
     */
    private static final String DOT_LINE = "------------------------------------------------";

    /**
     * Character width that printInColumn passes to both padLine overloads, whatever model is
     * configured.
     */
    private static final int M30_COLUMN_COUNT = 48;

    /**
     * Assigned in initPrinter and set back to null at the end of print(); any add call made
     * outside print() fails inside its try block and is only logged.
     */
    Printer printer;
    PrinterConfiguration setting;
    Context context;
    /**
     * UTF-8 is used both to decode text and to detect multi-byte strings when measuring column
     * widths.
     */
    Charset encoding;

    public EpsonPrinterAdapter(Context context, PrinterConfiguration target) {
        this.setting = target;
        this.context = context;
        this.encoding = Charset.forName("UTF-8");
    }

    @Override
    public void getPrinterModelName(Context context, GenericCallback<String, String> onComplete) {
        // Answers at once from the saved configuration without querying the device.
        onComplete.onSuccess(setting.printerModel);
    }

    @Override
    public void printLines(int height, TEXT_SIZE size, boolean bold, ALIGNMENT align, String text) {
        printLines(height, size, bold, align, text, false);
    }

    @Override
    public void printLines(int height, TEXT_SIZE size, boolean bold, ALIGNMENT align, String text, boolean red) {
        // Runs outside the try block, so a null text throws to the caller instead of being logged.
        String mText = new String(text.getBytes(), encoding);
        try {
            // Alignment, style and size are queued before the text on each call, so every line
            // carries its own formatting.
            switch (align) {
                case LEFT:
                    printer.addTextAlign(Printer.ALIGN_LEFT);
                    break;
                case RIGHT:
                    printer.addTextAlign(Printer.ALIGN_RIGHT);
                    break;
                case CENTER:
                    printer.addTextAlign(Printer.ALIGN_CENTER);
                    break;
            }

            // reverse, underline, emphasis, color
            printer.addTextStyle(red ? 1 : 0, 0, bold ? Printer.TRUE : Printer.FALSE, -1);
            // LARGE doubles both width and height, LARGEST triples them, and any other size resets
            // to 1x1 so the previous line's size does not carry over.
            switch (size) {
                case LARGE:
                    printer.addTextSize(2, 2);
                    break;
                case LARGEST:
                    printer.addTextSize(3, 3);
                    break;
                default:
                    printer.addTextSize(1, 1);
            }
            // The trailing newline makes each call end its own printed line.
            printer.addText(mText.concat("\n"));
        } catch (Exception e) {
            // SDK errors are swallowed here, so the caller gets no signal that a line was dropped.
            e.printStackTrace();
        }
    }

    /**
     * Two columns: s1 is left-aligned and s2 is pushed to the right edge. For example, with 48,
     * "Total" and "12.00" the width is 10, so 38 spaces go between them. Null inputs are treated
     * as empty strings.
     */
    protected PadResult padLine(String s1, String s2, int lineWidth) {
        PadResult result = new PadResult();
        if (s1 == null)
            s1 = "";
        if (s2 == null)
            s2 = "";
        // A string's width is doubled for every character once any one of them is multi-byte. For
        // example, "Café" is 5 bytes for 4 chars, so it counts as 8.
        boolean differentLength1 = s1.getBytes(encoding).length != s1.length();
        boolean differentLength2 = s2.getBytes(encoding).length != s2.length();
        int dualWidth1 = differentLength1 ? s1.length() * 2 : s1.length();
        int dualWidth2 = differentLength2 ? s2.length() * 2 : s2.length();
        int width = dualWidth1 + dualWidth2;
        if (width > lineWidth) {
            // logic to break string
            String s1Ref = Utils.breakStringInto(s1, differentLength1, lineWidth - dualWidth2);
            result.s1Remaining = s1.substring(s1Ref.length());
            s1 = s1Ref;
            // On overflow the columns are joined by a single space instead of padding.
            s1 += " " + s2;
        } else {
            int padSize = lineWidth - width;
            s1 += Utils.repeat(" ", padSize);
            s1 += s2;
        }
        result.s = s1;
        return result;
    }

    /**
     * Three columns: s1 takes lineWidth - w1 - w2, s2 sits right-aligned in w1, and s3 sits
     * right-aligned in w2. Widths are counted in characters, doubled when a string holds any
     * multi-byte character. Example: with 48, 5 and 9, "Coffee",
     * "2" and "4.50" give pw1 = 28, pw2 = 4 and pw3 = 5, which totals 48.
     */
    protected PadResult padLine(String s1, String s2, String s3, int w1, int w2, int lineWidth) {
        PadResult result = new PadResult();
        // Whatever w1 and w2 do not reserve is left for s1. For example, 48 - 5 - 9 gives 34.
        int maxWidth = lineWidth - w1 - w2;
        if (s1 == null)
            s1 = "";
        if (s2 == null)
            s2 = "";
        if (s3 == null)
            s3 = "";

        byte[] b1 = s1.getBytes(encoding);
        byte[] b2 = s2.getBytes(encoding);
        byte[] b3 = s3.getBytes(encoding);


        boolean differentLength1 = b1.length != s1.length();
        boolean differentLength2 = b2.length != s2.length();
        boolean differentLength3 = b3.length != s3.length();
        int width1 = displayWidth(s1);
        int width2 = displayWidth(s2);
        int width3 = displayWidth(s3);

        // Each pad is what remains of its slot after its text.
        int pw1 = maxWidth - width1, pw2 = w1 - width2, pw3 = w2 - width3;
        if (width1 > maxWidth) {
            // logic to break string
            String s = Utils.breakStringInto(s1, differentLength1, maxWidth);
            result.s1Remaining = s1.substring(s.length());
            s1 = s;
            pw1 = maxWidth - displayWidth(s1);
        }

        if (width2 > w1) {
            // Unlike s1, an overlong s2 or s3 is cut to its slot and the excess is dropped, not
            // returned.
            s2 = Utils.breakStringInto(s2, differentLength2, w1);
            pw2 = w1 - displayWidth(s2);
        }

        if (width3 > w2) {
            s3 = Utils.breakStringInto(s3, differentLength3, w2);
            pw3 = w2 - displayWidth(s3);
        }
        // pw1 and pw2 are emitted together, so s2 sits right-aligned in its slot directly after
        // s1's padding.
        result.s = s1 + Utils.repeat(" ", pw1 + pw2) + s2 + Utils.repeat(" ", pw3) + s3;
        return result;
    }

    private int displayWidth(String s) {
        // Same doubling rule as the two-column overload.
        return s.getBytes(encoding).length != s.length() ? s.length() * 2 : s.length();
    }

    @Override
    public void printInColumn(PrintColumn... columns) {
        // The whole row takes its style from the first column; later columns only supply text. Any
        // s1 overflow is printed as an extra line in that style, and calls with zero or more than
        // three columns print nothing.
        if (columns.length == 1) {
            PrintColumn c1 = columns[0];
            printLines(c1.textSize, c1.altTextSize, c1.bold, c1.alignment, c1.s, c1.red);
        } else if (columns.length == 2) {
            PrintColumn c1 = columns[0], c2 = columns[1];
            PadResult result = padLine(c1.s, c2.s, M30_COLUMN_COUNT);
            printLines(c1.textSize, c1.altTextSize, c1.bold, c1.alignment, result.s, c1.red);
            if (result.s1Remaining != null)
                printLines(c1.textSize, c1.altTextSize, c1.bold, c1.alignment, result.s1Remaining, c1.red);
        } else if (columns.length == 3) {
            PrintColumn c1 = columns[0], c2 = columns[1], c3 = columns[2];
            // Quantity and price slots are fixed at 5 and 9 characters, leaving 34 for the first
            // column.
            PadResult result = padLine(c1.s, c2.s, c3.s, 5, 9, M30_COLUMN_COUNT);
            printLines(c1.textSize, c1.altTextSize, c1.bold, c1.alignment, result.s, c1.red);
            if (result.s1Remaining != null)
                printLines(c1.textSize, c1.altTextSize, c1.bold, c1.alignment, result.s1Remaining, c1.red);
        }
    }

    @Override
    public void printQRCode(String code) {
        try {
            // Queues the code through addBarcode with fixed parameters. Like printLines, it needs
            // a print() in progress and only logs failures.
            printer.addBarcode(code, 3, 11, -1, -1, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void printTestPage() {
        // Only queues commands, so it gives output only when run while print() holds a printer.
        String sample = "Model Name : " + setting.printerModel + "\n";
        sample += "Port : " + setting.printerPort + "\n";
        sample += "Mac Address : " + setting.printerMAC + "\n";
        printLines(13, TEXT_SIZE.NORMAL, false, ALIGNMENT.LEFT, sample);
        printLines(18, TEXT_SIZE.LARGE, false, ALIGNMENT.LEFT, "Large Text");
        printLines(18, TEXT_SIZE.LARGE, false, ALIGNMENT.LEFT, "大字体");
        printLines(24, TEXT_SIZE.LARGEST, false, ALIGNMENT.LEFT, "Largest Text");
        printLines(24, TEXT_SIZE.LARGEST, false, ALIGNMENT.LEFT, "最大的字体");
        // The red flag maps to the reverse-style argument in printLines, so this line comes out
        // inverted.
        printLines(13, TEXT_SIZE.NORMAL, false, ALIGNMENT.LEFT, "Inverted Text", true);
        printLines(13, TEXT_SIZE.NORMAL, false, ALIGNMENT.LEFT, "红色字体", true);
        printLines(13, TEXT_SIZE.NORMAL, true, ALIGNMENT.LEFT, "Bold Text");
        printLines(13, TEXT_SIZE.NORMAL, true, ALIGNMENT.LEFT, "加粗字体");
        printLines(18, TEXT_SIZE.LARGE, true, ALIGNMENT.LEFT, "Bold Inverted Large Text", true);
        printLines(18, TEXT_SIZE.LARGE, true, ALIGNMENT.LEFT, "加粗红色大字体", true);
    }

    private void initPrinter(PrintCallback onComplete) throws Exception {
        // Cleared first, so if the Printer constructor throws, no stale instance is left behind.
        printer = null;
        // unknown models fall back to the TM-m30 series
        int model = 1;
        // Names are matched case-insensitively, and the chosen number is passed unchanged to the
        // Printer constructor.
        if ("tm-m10".equalsIgnoreCase(setting.printerModel)) {
            model = 0;
        } else if ("tm-m30".equalsIgnoreCase(setting.printerModel)) {
            model = 1;
        } else if ("tm-p20".equalsIgnoreCase(setting.printerModel)) {
            model = 2;
        } else if ("tm-p60".equalsIgnoreCase(setting.printerModel)) {
            model = 3;
        } else if ("tm-p60ii".equalsIgnoreCase(setting.printerModel)) {
            model = 4;
        } else if ("tm-p80".equalsIgnoreCase(setting.printerModel)) {
            model = 5;
        } else if ("TM-T20".equalsIgnoreCase(setting.printerModel)) {
            model = 6;
        } else if ("TM-T60".equalsIgnoreCase(setting.printerModel)) {
            model = 7;
        } else if ("TM-T70".equalsIgnoreCase(setting.printerModel)) {
            model = 8;
        } else if ("TM-T81".equalsIgnoreCase(setting.printerModel)) {
            model = 9;
        } else if ("TM-T82".equalsIgnoreCase(setting.printerModel)) {
            model = 10;
        } else if ("TM-T83".equalsIgnoreCase(setting.printerModel)) {
            model = 11;
        } else if ("TM-T88".equalsIgnoreCase(setting.printerModel)) {
            model = 12;
        } else if ("TM-T90".equalsIgnoreCase(setting.printerModel)) {
            model = 13;
        } else if ("TM-T90KP".equalsIgnoreCase(setting.printerModel)) {
            model = 14;
        } else if ("TM-U220".equalsIgnoreCase(setting.printerModel)) {
            model = 15;
        } else if ("TM-U330".equalsIgnoreCase(setting.printerModel)) {
            model = 16;
        } else if ("TM-L90".equalsIgnoreCase(setting.printerModel)) {
            model = 17;
        } else if ("TM-H6000".equalsIgnoreCase(setting.printerModel)) {
            model = 18;
        } else if ("TM-T83III".equalsIgnoreCase(setting.printerModel)) {
            model = 19;
        } else if ("TM-T100".equalsIgnoreCase(setting.printerModel)) {
            model = 20;
        } else if ("TM-T30II".equalsIgnoreCase(setting.printerModel)) {
            model = 22;
        } else if ("TS-100".equalsIgnoreCase(setting.printerModel)) {
            model = 23;
        } else if ("TM-M50".equalsIgnoreCase(setting.printerModel)) {
            model = 24;
        }
        printer = new Printer(model, 0, this.context);

        // Runs once the sent data has been processed, whatever the result code. It disconnects
        // through the listener's own printer argument, because print() has already nulled the
        // field by then. It then hands the result back on the main thread.
        printer.setReceiveEventListener((printer, code, status, printJobId) -> {
            disconnectPrinter(printer);
            // Posting through the main looper delivers the callback on the UI thread, whichever
            // thread raised the event.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Any code other than success becomes an error that carries the numeric code.
                if (code == Epos2CallbackCode.CODE_SUCCESS) onComplete.onSuccess();
                else onComplete.onError("Unable to print, printer returned code " + code);
            });
        });
    }

    /**
     * Does nothing, because print() adds its own feed and cut.
     */
    @Override
    public void pageEnd() {

    }

    @Override
    public void printLineDivider() {
        // Prints the divider centred at normal size with no bold.
        printLines(12, TEXT_SIZE.NORMAL, false, ALIGNMENT.CENTER, getLineDivider());
    }

    @Override
    public void print(Context context, PrintDelegate delegate, final PrintCallback onComplete) {
        try {
            // The order matters: content is queued before connecting, and the cut is added only
            // once the connection succeeds.
            initPrinter(onComplete);
            // Queued ahead of all delegate content so it applies to the whole job.
            printer.addTextLang(7);
            delegate.appendData(context, this);
            printer.addFeedLine(2);
            try {
                connectPrinter();
            } catch (Exception e) {
                // Discards the queued receipt so a failed connection leaves no commands pending.
                printer.clearCommandBuffer();
                throw new Exception("Unable to connect to printer : " + e.getMessage());
            }
            try {
                printer.addCut(1);
                printer.sendData(Printer.PARAM_DEFAULT);
            } catch (Exception e) {
                // A failed send disconnects at once, and the rethrow sends the error to onError
                // below.
                disconnectPrinter(printer);
                throw e;
            }

        } catch (Exception e) {
            // Every failure ends here and reports on the calling thread, whereas success is
            // reported later on the main thread by the listener.
            onComplete.onError("Unable to print due to " + e.getMessage());
        }
        // Cleared even after a successful send; the listener keeps working through its own printer
        // argument.
        printer = null;
    }

    private void connectPrinter() throws Exception {
        printer.connect(setting.target, Printer.PARAM_DEFAULT);
    }

    @Override
    public String getName() {
        return setting.printerModel;
    }

    @Override
    public String getDescription() {
        // The connection target doubles as the description.
        return setting.target;
    }

    @Override
    public String getType() {
        return "EPSON";
    }

    @Override
    public boolean isBluetoothDependent() {
        return false;
    }

    @Override
    public void printItemQuantity(int quantity, String item) {
        // Spacing keeps item text in one column for one- and two-digit quantities. For example, 3
        // and "Tea" give "3 X  Tea", while 12 gives "12 X Tea".
        item = quantity + " X" + (quantity >= 10 ? " " : "  ") + item;
        printLines(12, TEXT_SIZE.NORMAL, false, ALIGNMENT.LEFT, item);
    }

    @Override
    public void printItemQuantity(int quantity, String item, String prefix) {
        // The prefix comes before the quantity, so items only line up when their prefixes are the
        // same length.
        item = prefix + quantity + " X" + (quantity >= 10 ? " " : "  ") + item;
        printLines(12, TEXT_SIZE.NORMAL, false, ALIGNMENT.LEFT, item);
    }


    @Override
    public void getPrinterStatus(final Context context, PrintCallback onComplete) {
        try {
            // A separate instance is used so a status check never touches the field used by
            // print().
            Printer statusPrinter = new Printer(0, 0, context);
            statusPrinter.connect(setting.target, Printer.PARAM_DEFAULT);
            // A failed connect throws into the catch below, so this only checks the status after a
            // connection was made.
            boolean connected = statusPrinter.getStatus().getConnection() == Printer.TRUE;
            // The printer is disconnected before reporting, and the callback runs on the calling
            // thread.
            disconnectPrinter(statusPrinter);
            if (connected) onComplete.onSuccess(); else onComplete.onError("Unable to connect to printer");
        } catch (Exception e) {
            onComplete.onError("Unable to connect to printer : " + e.getMessage());
        }
    }

    /**
     * Static so the receive listener and the status check can each release their own Printer. The
     * buffer is cleared first so no queued commands remain before disconnecting.
     */
    public static void disconnectPrinter(Printer printer) {
        if (printer == null) {
            return;
        }
        printer.clearCommandBuffer();

        // Up to five attempts; if all fail, the method returns without any signal.
        for (int i = 0; i < 5; i++) {

            try {
                printer.disconnect();
                break; // Success - exit loop
            } catch (Exception e) {
                // Exceptions that are not Epos2Exception go straight to the next attempt without
                // waiting.
                if (e instanceof Epos2Exception) {
                    // Printer is busy, retry
                    if (((Epos2Exception) e).getErrorStatus() == Epos2Exception.ERR_PROCESSING) {
                        try {
                            // An interrupted sleep is ignored and the loop goes on.
                            Thread.sleep(1000);
                        } catch (Exception ignored) {

                        }
                    } else {
                        // Other Error
                        break;
                    }
                }
            }
        }
    }

    @Override
    public String getLineDivider() {
        return DOT_LINE;
    }
}
