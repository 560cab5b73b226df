/*
 * Turns receipt lines into TSC TEXT commands for a printer reached over the network, placing each
 * one at a running vertical coordinate. print opens the port on the main thread, sends the page
 * setup, resets yCoor and then lets the PrintDelegate call back into the line, column, divider and
 * quantity methods. Those methods all end in printLine, which picks a font, row height and wrap
 * width from the text size. Text longer than that width is split by explode and getWordWrap, and
 * the rest is printed recursively. The printer and yCoor fields are shared state, so drawing
 * methods work only while print's posted task has the port open.
 */
package io.snappy.common.service.print.tsc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.tscdll.TscWifiActivity;

import io.snappy.common.R;
import io.snappy.common.activity.setting.PrinterConfiguration;
import io.snappy.common.service.print.PrintCallback;
import io.snappy.common.service.print.PrintColumn;
import io.snappy.common.service.print.PrintDelegate;
import io.snappy.common.service.print.SnappyPrintAdapter;
import io.snappy.common.util.GenericCallback;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class TscPrinterAdapter implements SnappyPrintAdapter {

    Context context;
    PrinterConfiguration setting;
    Charset encoding;
    private static final String DOT_LINE = "---------------------------------------";

    /**
     * Characters per row before a line wraps, one constant for each text size.
     */
    private static final int LARGEST_COLUMN_COUNT = 28;
    private static final int LARGE_COLUMN_COUNT = 33;
    private static final int NORMAL_COLUMN_COUNT = 39;
    /**
     * Separators for explode: a space becomes its own token and a hyphen stays on the word before
     * it.
     */
    private static final char[] splitChars = {' ', '-'};


    /**
     * Set only inside print's posted task and nulled when the job ends, so drawing calls outside
     * appendData have no port to write to.
     */
    TscWifiActivity printer;
    /**
     * Y position of the next row; print resets it to 25 for each job.
     */
    int yCoor = 10;

    public TscPrinterAdapter(Context context, PrinterConfiguration setting) {
        this.context = context;
        this.setting = setting;
        encoding = Charset.forName("UTF-8");
    }


    @Override
    public void getPrinterModelName(Context context, final GenericCallback<String, String> callback) {
        // Reports the configured model name without contacting the printer.
        callback.onSuccess(setting.printerModel);
    }

    @Override
    public void printLines(int size, SnappyPrintAdapter.TEXT_SIZE textSize, boolean bold, SnappyPrintAdapter.ALIGNMENT alignment, String line) {
        printLines(size, textSize, bold, alignment, line, false);
    }

    @Override
    public void printLines(int size, SnappyPrintAdapter.TEXT_SIZE textSize, boolean bold, final SnappyPrintAdapter.ALIGNMENT alignment, String line, boolean red) {
        // Each public line call moves yCoor down by one row after drawing.
        printLine(size, textSize, bold, alignment, line, red, true);
    }

    /**
     * The row is drawn at the yCoor read before the increment. The increment reserves height for
     * the next row: 16 for normal, 24 for large and 28 for largest. With incrementCoor false the
     * next call draws on the same row, unless the line wraps: its rest always goes on the rows
     * below.
     */
    private void printLine(int size, SnappyPrintAdapter.TEXT_SIZE textSize, boolean bold, final SnappyPrintAdapter.ALIGNMENT alignment, String line, boolean red, boolean incrementCoor) {
        line = new String(line.getBytes(), encoding);
        String font = "";
        String x = "";
        String y = yCoor + "";
        int length = 0;
        int rowHeight;
        // The default branch covers NORMAL and any other size.
        switch (textSize) {
            case LARGE: {
                rowHeight = 24;
                length = LARGE_COLUMN_COUNT;
                font = "2.EFT";
                break;
            }
            case LARGEST: {
                length = LARGEST_COLUMN_COUNT;
                rowHeight = 28;

                font = "3.EFT";
                break;
            }
            default: {
                length = NORMAL_COLUMN_COUNT;
                rowHeight = 16;
                font = "1.EFT";
                break;
            }
        }
        if (incrementCoor || line.length() > length) {
            yCoor = yCoor + rowHeight;
        }
        // Only RIGHT uses a different x; LEFT and any other alignment both start at 30.
        if (alignment == SnappyPrintAdapter.ALIGNMENT.RIGHT) {
            x = "400";
        } else {
            x = "30";
        }
        // Example: with width 5, "ab cd-ef" prints "ab " on this row and the rest, "cd-ef", goes
        // to the recursive call.
        if (line.length() > length) {
            String wordWrap = getWordWrap(line, length);
            // explode() skips leading whitespace, and a hyphen-cut wrap ends in a "-" that is not in line.
            int start = 0;
            while (Character.isWhitespace(line.charAt(start))) {
                start++;
            }
            int used = line.startsWith(wordWrap, start) ? wordWrap.length() : wordWrap.length() - 1;
            printer.sendcommand("TEXT " + x + "," + y + ",\"" + font + "\",0,1,1," + alignment.toTscAlignmentString() + "\"" + wordWrap + "\"\r\n");
            // The rest goes through printLines, so each continuation row moves yCoor down and
            // keeps the same x, font and alignment.
            printLines(size, textSize, bold, alignment, line.substring(start + used), red);
        } else {
            printer.sendcommand("TEXT " + x + "," + y + ",\"" + font + "\",0,1,1," + alignment.toTscAlignmentString() + "\"" + line + "\"\r\n");
        }
    }

    /**
     * Greedily adds explode tokens while their total length stays within length. A first token
     * that is too long on its own is cut instead. For "ab"," ","cd-","ef" with length 5 it gives
     * "ab ", because adding "cd-" would make 6.
     */
    private String getWordWrap(String s, int length) {
        String[] split = explode(s);
        StringBuilder sb = new StringBuilder();
        int counter = 0;
        for (String spl : split) {
            int i = spl.length();
            if (i + counter > length) {
                if (counter > 0) {
                    return sb.toString();
                } else if (spl.length() > length) {
                    // Keeps length-1 characters plus a "-", so the row is exactly length
                    // characters long. For example, "abcdefgh" with length 5 gives "abcd-".
                    return sb.append(spl.substring(0, length - 1)).append("-").toString();
                }
            }
            sb.append(spl);
            counter += spl.length();
        }
        return sb.toString();
    }

    /**
     * Returns the earlier of two indexOf results, and -1 only when neither separator is found.
     */
    private int chooseIndex(int m, int k) {
        if (m == -1) {
            return k;
        } else if (k == -1) {
            return m;
        } else {
            return Math.min(m, k);
        }
    }

    /**
     * Splits after skipping leading whitespace. For "ab cd-ef" it gives "ab", " ", "cd-", "ef".
     */
    private String[] explode(String data) {
        List<String> list = new ArrayList<>();
        int index, lastIndex = 0;
        int i = 0;
        while (Character.isWhitespace(data.charAt(i))) {
            i++;
        }
        lastIndex = i;
        while (true) {
            int index0 = data.indexOf(splitChars[0], lastIndex);
            int index1 = data.indexOf(splitChars[1], lastIndex);
            index = chooseIndex(index0, index1);
            if (index == -1) {
                list.add(data.substring(lastIndex));
                break;
            }
            // A separator right at lastIndex, such as a second space in a row, becomes its own
            // one-character token.
            if (index == lastIndex) {
                list.add(data.substring(lastIndex, lastIndex + 1));
            } else {
                String word = data.substring(lastIndex, index);
                char splitChar = data.substring(index).charAt(0);
                if (Character.isWhitespace(splitChar)) {
                    list.add(word);
                    list.add(splitChar + "");
                } else {
                    list.add(word + splitChar);
                }
            }
            lastIndex = index + 1;
        }
        return list.toArray(new String[]{});
    }

    @Override
    public void printInColumn(PrintColumn... printColumns) {
        // Zero columns or more than two columns print nothing.
        if (printColumns.length == 1) {
            PrintColumn printColumn = printColumns[0];
            printLine(printColumn.textSize, printColumn.altTextSize, printColumn.bold, printColumn.alignment, printColumn.s, printColumn.red, true);
        } else if (printColumns.length == 2) {
            PrintColumn left = printColumns[0];
            PrintColumn right = printColumns[1];
            // Example at NORMAL size: rowY 25. If the left column wraps once, it draws at 25 and
            // 41 and leaves yCoor at 57. The right column draws at 25 and sets 41, and the max
            // keeps 57.
            int rowY = yCoor;
            printLine(left.textSize, left.altTextSize, left.bold, left.alignment, left.s, left.red, false);
            // A wrapped left column moves yCoor down; the right column still goes on the first row.
            int leftEnd = yCoor;
            yCoor = rowY;
            printLine(right.textSize, right.altTextSize, right.bold, right.alignment, right.s, right.red, true);
            yCoor = Math.max(yCoor, leftEnd);
        }
    }


    @Override
    public void printTestPage() {
        // Row height and wrap width come from the TEXT_SIZE argument; for example, LARGE rows
        // advance 24 and wrap after 33 characters.
        printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.LEFT, "Model Name : " + setting.printerModel);
        printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.LEFT, "Port : " + setting.printerPort);
        printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.LEFT, "Mac Address : " + setting.printerMAC);
        printLines(18, SnappyPrintAdapter.TEXT_SIZE.LARGE, false, SnappyPrintAdapter.ALIGNMENT.LEFT, "Large Text");
        printLines(18, SnappyPrintAdapter.TEXT_SIZE.LARGE, false, SnappyPrintAdapter.ALIGNMENT.LEFT, "大字体");
        printLines(24, SnappyPrintAdapter.TEXT_SIZE.LARGEST, false, SnappyPrintAdapter.ALIGNMENT.LEFT, "Largest Text");
        printLines(24, SnappyPrintAdapter.TEXT_SIZE.LARGEST, false, SnappyPrintAdapter.ALIGNMENT.LEFT, "最大的字体");
        printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.LEFT, "Inverted Text", true);
        printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.LEFT, "红色字体", true);
        printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, true, SnappyPrintAdapter.ALIGNMENT.LEFT, "Bold Text");
        printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, true, SnappyPrintAdapter.ALIGNMENT.LEFT, "加粗字体");
        printLines(18, SnappyPrintAdapter.TEXT_SIZE.LARGE, true, SnappyPrintAdapter.ALIGNMENT.LEFT, "Bold Inverted Large Text", true);
        printLines(18, SnappyPrintAdapter.TEXT_SIZE.LARGE, true, SnappyPrintAdapter.ALIGNMENT.LEFT, "加粗红色大字体", true);
    }


    @Override
    public void print(final Context context, final PrintDelegate delegate, final PrintCallback callback) {
        try {
            // The job runs later on the main thread, so print returns first and the callback fires
            // from the posted task.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                boolean opened = false;
                try {
                    printer = new TscWifiActivity();
                    // openport answers "1" when connected and "-1" otherwise.
                    if (!"1".equals(printer.openport(setting.printerIP, Integer.parseInt(setting.printerPort == null ? "" : setting.printerPort)))) {
                        throw new IOException("printer not reached");
                    }
                    opened = true;
                    // The page setup goes out before any TEXT command drawn by the delegate.
                    printer.sendcommand("SIZE 54 mm\r\n");
                    printer.sendcommand("GAP 2 mm, 0 mm\r\n");
                    printer.sendcommand("SPEED 4\r\n");
                    printer.sendcommand("DENSITY 10\r\n");
                    printer.sendcommand("DIRECTION 1\r\n");
                    printer.clearbuffer();
                    printer.sendcommand("SET TEAR ON\r\n");
                    yCoor = 25;

                    // The delegate calls back into this adapter, and every TEXT command of the job
                    // is sent during this call.
                    delegate.appendData(context, this);
                    printer.printlabel(1,1);
                    // Cleared before closing, so the catch does not close the port again if
                    // closeport or onSuccess throws.
                    opened = false;
                    printer.closeport(700);
                    callback.onSuccess();
                    printer = null;
                } catch (Exception e) {
                    if (opened) {
                        printer.closeport(700);
                    }
                    callback.onError("Unable to print due to " + e.getMessage());
                    printer = null;
                }
            });
        } catch (Exception e) {
            callback.onError("Unable to print due to " + e.getMessage());
            printer = null;
        }
    }

    @Override
    public void printLineDivider() {
        // A blank row above and below the dashed line; each empty string still advances 16.
        printLines(12, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.LEFT, "");
        printLines(12, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.LEFT, getLineDivider());
        printLines(12, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.LEFT, "");
    }

    @Override
    public String getName() {
        return context.getString(R.string.tsc_printer);
    }

    @Override
    public String getDescription() {
        // Port, one space, then IP, with a null part turned into an empty string. For example,
        // port "9100" and IP null give "9100 ".
        return new StringBuilder().append(setting.printerPort == null ? "" : setting.printerPort).append(" ").append(setting.printerIP != null ? setting.printerIP : "").toString();
    }

    @Override
    public void getPrinterStatus(Context context, PrintCallback printCallback) {
        // status "-1": not reached; "0": ready; any other number is the printer's error status
        TscWifiActivity statusPort = new TscWifiActivity();
        int port;
        try {
            // A null port becomes "", which fails to parse and is reported as (-1), the same code
            // as not reached.
            port = Integer.parseInt(setting.printerPort == null ? "" : setting.printerPort);
        } catch (NumberFormatException e) {
            printCallback.onError("Unable to connect to printer (-1)");
            return;
        }
        // Runs on the caller's thread. The status string alone decides the outcome, whatever
        // openport returned.
        statusPort.openport(setting.printerIP, port);
        String status = statusPort.status();
        statusPort.closeport();
        if ("0".equals(status)) printCallback.onSuccess(); else printCallback.onError("Unable to connect to printer (" + status + ")");
    }

    @Override
    public void printItemQuantity(int i, String s) {
        // The padding lines up the item text: 3 gives "3 X  " and 12 gives "12 X ", both five
        // characters.
        String quantity = i + " X" + (i >= 10 ? " " : "  ");
        printLines(12, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.LEFT, quantity + s);
    }

    @Override
    public void printItemQuantity(int i, String s, String msg) {
        // The msg text goes in front of the count, so it shifts the item column by its own length.
        String quantity = msg + i + " X" + (i >= 10 ? " " : "  ");
        printLines(12, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.LEFT, quantity + s);
    }

    @Override
    public String getLineDivider() {
        return DOT_LINE;
    }


    @Override
    public String getType() {
        return "TSC";
    }

    @Override
    public boolean isBluetoothDependent() {
        return false;
    }

    @Override
    public void printQRCode(String data) {

    }

    @Override
    public void pageEnd() {

    }

}
