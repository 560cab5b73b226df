/*
 * Drives a built-in printer by sending ESC command bytes and UTF-8 text through BluetoothUtil.
 * print sends setup commands, then lets the PrintDelegate call back into this adapter's
 * printLines, printInColumn, printItemQuantity and divider methods to add content. It ends with a
 * paper feed. printInColumn lays out two or three columns on one line by padding each part with
 * spaces to fixed widths.
 */
package io.snappy.common.service.print.sunmi;

import android.content.Context;
import android.text.TextUtils;

import io.snappy.common.service.print.PrintCallback;
import io.snappy.common.service.print.PrintColumn;
import io.snappy.common.service.print.PrintDelegate;
import io.snappy.common.service.print.SnappyPrintAdapter;
import io.snappy.common.sunmi.BluetoothUtil;
import io.snappy.common.sunmi.BytesUtil;
import io.snappy.common.sunmi.ESCUtil;
import io.snappy.common.util.GenericCallback;

import java.nio.charset.Charset;

public class SunmiPrinterAdapter implements SnappyPrintAdapter {

    /**
     * Returned by getLineDivider and printed directly by printLineDivider.
     */
    private static final String DOT_LINE = "--------------------------------";

    private static final Charset encoding = Charset.forName("UTF-8");

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getName() {
        return "SUNMI Built-In Printer";
    }

    @Override
    public String getType() {
        return "SUNMI";
    }

    @Override
    public boolean isBluetoothDependent() {
        return true;
    }

    @Override
    public String getLineDivider() {
        return DOT_LINE;
    }

    @Override
    public void getPrinterStatus(Context context, PrintCallback callback) {
        try {
            BluetoothUtil.connectBlueTooth(context);
            callback.onSuccess();
        } catch (Exception e) {
            callback.onError(e.getMessage());
        }
    }

    @Override
    public void getPrinterModelName(Context context, GenericCallback<String, String> callback){
        callback.onSuccess("Sunmi Built-in Printer");
    }

    @Override
    public void printLines(int width, TEXT_SIZE textSize, boolean printLine, ALIGNMENT alignment, String data) {
        this.printLines(width, textSize, printLine, alignment, data, false);
    }

    @Override
    public void printLines(int width, TEXT_SIZE textSize, boolean printLine, ALIGNMENT alignment, String data, boolean red) {
        if (printLine) {
            BluetoothUtil.sendData(ESCUtil.boldOn());
        } else {
            BluetoothUtil.sendData(ESCUtil.boldOff());
        }

        switch (alignment){
            case LEFT:
                BluetoothUtil.sendData(ESCUtil.alignLeft());
                break;
            case CENTER:
                BluetoothUtil.sendData(ESCUtil.alignCenter());
                break;
            case RIGHT:
                BluetoothUtil.sendData(ESCUtil.alignRight());
                break;
        }

        BluetoothUtil.sendData(data.getBytes(encoding));
        BluetoothUtil.sendData(ESCUtil.nextLine(1));
    }

    @Override
    public void printInColumn(PrintColumn... columns) {
        // Collects the full padded row that is printed as one left-aligned line.
        StringBuilder column1 = new StringBuilder();

        // Overflow of the first column, printed on its own line
        String col1Extra = null;
        // A single column is printed as-is with its own alignment.
        if (columns.length == 1) {
            this.printLines(columns[0].textSize, columns[0].altTextSize, columns[0].bold, columns[0].alignment, columns[0].s, columns[0].red);
        } else if (columns.length == 2) {
            // Left
            int maxChar1 = 22;
            int leftCount = BytesUtil.getStringLength(columns[0].s.getBytes(encoding));

            // Text longer than the width is cut at the index BytesUtil gives for 22 units, and the
            // rest is printed on a following line.
            if (leftCount > maxChar1) {
                int charCount = BytesUtil.getSubstringIndex(columns[0].s.getBytes(encoding), maxChar1);

                column1.append(columns[0].s.substring(0, charCount));
                col1Extra = columns[0].s.substring(charCount);
            } else {
                column1.append(columns[0].s);

                // Left text is padded to 22 units: with "Coffee" counted as 6, i runs from 7 to 22
                // and adds 16 spaces.
                for (int i = leftCount + 1; i <= maxChar1; i++) {
                    column1.append(" ");
                }
            }

            column1.append(" ");

            int maxChar2 = 9;
            int rightCount = BytesUtil.getStringLength(columns[1].s.getBytes(encoding));

            // Leading spaces right-align the second column in 9 units. For example, "4.50" counted
            // as 4 gets 5 spaces, giving a row of 22 + 1 + 9 = 32 positions. Text longer than 9
            // gets no padding and widens the row.
            for (int i = rightCount + 1; i <= maxChar2; i++) {
                column1.append(" ");
            }

            column1.append(columns[1].s);

            this.printLines(columns[0].textSize, columns[0].altTextSize, columns[0].bold, SnappyPrintAdapter.ALIGNMENT.LEFT, column1.toString(), columns[0].red);
        } else if (columns.length == 3) {
            // left
            int maxChar1 = 20;
            int leftCount = BytesUtil.getStringLength(columns[0].s.getBytes(encoding));

            if (leftCount > maxChar1) {
                int charCount = BytesUtil.getSubstringIndex(columns[0].s.getBytes(encoding), maxChar1);

                column1.append(columns[0].s.substring(0, charCount));
                col1Extra = columns[0].s.substring(charCount);
            } else {
                column1.append(columns[0].s);

                for (int i = leftCount + 1; i <= maxChar1; i++) {
                    column1.append(" ");
                }
            }

            column1.append("  ");

            // middle
            int maxChar2 = 2;
            column1.append(columns[1].s);

            // Unlike the left column, the middle and right widths use String.length rather than
            // BytesUtil. For example, quantity "3" gets one trailing space.
            for (int i = columns[1].s.length() + 1; i <= maxChar2; i++) {
                column1.append(" ");
            }

            column1.append(" ");

            // right
            int maxChar3 = 7;

            // Price "12.00" has length 5, so i runs from 6 to 7 and adds 2 leading spaces.
            for (int i = columns[2].s.length() + 1; i <= maxChar3; i++) {
                column1.append(" ");
            }

            column1.append(columns[2].s);

            this.printLines(columns[0].textSize, columns[0].altTextSize, columns[0].bold, SnappyPrintAdapter.ALIGNMENT.LEFT, column1.toString(), columns[0].red);
        }

        // Overflow cut from the first column prints on its own line, indented by two spaces, after
        // the main row.
        if (!TextUtils.isEmpty(col1Extra)) {
            this.printLines(columns[0].textSize, columns[0].altTextSize, columns[0].bold, columns[0].alignment, "  " + col1Extra, columns[0].red);
        }

        if (!TextUtils.isEmpty(null)) {
            this.printLines(columns[1].textSize, columns[1].altTextSize, columns[1].bold, columns[1].alignment, null, columns[1].red);
        }
    }

    @Override
    public void printQRCode(String data) {
        BluetoothUtil.sendData(ESCUtil.getPrintQRCode(data, 4, 2));
    }

    @Override
    public void printTestPage() {
        BluetoothUtil.sendData(ESCUtil.boldOff());
        BluetoothUtil.sendData(ESCUtil.alignCenter());
        BluetoothUtil.sendData("SUNMI Built-In Printer".getBytes(encoding));
    }

    @Override
    public void print(Context context, PrintDelegate delegate, PrintCallback callback){
        // These setup commands go out before any content, so they apply to everything the delegate
        // appends.
        BluetoothUtil.sendData(ESCUtil.singleByteOff());
        BluetoothUtil.sendData(ESCUtil.setCodeSystem((byte) 0xff));

        // The delegate writes content by calling this adapter's print methods, which send their
        // bytes immediately.
        delegate.appendData(context, this);

        // Six line feeds follow the content, and onSuccess is reported once all data has been
        // handed to sendData.
        BluetoothUtil.sendData(ESCUtil.nextLine(6));

        callback.onSuccess();
    }

    @Override
    public void printLineDivider() {
        BluetoothUtil.sendData(ESCUtil.boldOff());
        BluetoothUtil.sendData(ESCUtil.alignCenter());
        BluetoothUtil.sendData(DOT_LINE.getBytes(encoding));
    }

    @Override
    public void pageEnd() {

    }

    @Override
    public void printItemQuantity(int qty, String itemName) {
        BluetoothUtil.sendData(ESCUtil.alignLeft());
        // The quantity is printed in bold, then bold is turned off for the item name.
        BluetoothUtil.sendData(ESCUtil.boldOn());

        String spacing = "  ";
        // The narrower gap keeps names aligned: "3 X  Tea" and "12 X Tea" both start the name at
        // the sixth character.
        if (qty >= 10) {
            spacing = " ";
        }

        BluetoothUtil.sendData((qty + " X").getBytes(encoding));
        BluetoothUtil.sendData(ESCUtil.boldOff());
        BluetoothUtil.sendData((spacing + itemName).getBytes(encoding));
        BluetoothUtil.sendData(ESCUtil.nextLine(1));
    }

    @Override
    public void printItemQuantity(int qty, String itemName, String category) {
        BluetoothUtil.sendData(ESCUtil.alignLeft());
        BluetoothUtil.sendData(ESCUtil.boldOn());

        String spacing = "  ";
        if (qty >= 10) {
            spacing = " ";
        }

        // The category is placed directly before the quantity with no separator, so names line up
        // only across equal-length categories.
        BluetoothUtil.sendData((category + qty + " X").getBytes(encoding));
        BluetoothUtil.sendData(ESCUtil.boldOff());
        BluetoothUtil.sendData((spacing + itemName).getBytes(encoding));
        BluetoothUtil.sendData(ESCUtil.nextLine(1));
    }
}
