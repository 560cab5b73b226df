/*
 * Contract for a printer backend. It covers identity and capability queries, and methods that add
 * formatted content such as text lines with size, emphasis and alignment, column rows, item
 * quantities, dividers and QR codes. The model-name and status queries, and print itself, report
 * their results through callbacks rather than return values.
 */
package io.snappy.common.service.print;

import android.content.Context;

import io.snappy.common.util.GenericCallback;

public interface SnappyPrintAdapter {

    String getType();
    String getName();
    String getDescription();
    boolean isBluetoothDependent();

    enum TEXT_SIZE {
        NORMAL,
        LARGE,
        LARGEST
    }
    enum ALIGNMENT {
        LEFT,
        CENTER,
        RIGHT;
        /**
         * Maps the alignment to a TSC parameter followed by a comma: CENTER gives "2,", RIGHT
         * gives "3,", and LEFT or anything else gives "1,".
         */
        public String toTscAlignmentString(){
            switch (this) {
                case CENTER:
                    return "2,";
                case RIGHT:
                    return "3,";
                default:
                    return "1,";
            }
        }

    }

    void printItemQuantity(final int qty, String label);
    void printItemQuantity(final int qty, String label, final String price);

    void printLineDivider();
    String getLineDivider();

    void printTestPage();
    void pageEnd();

    void printInColumn(PrintColumn... columns);

    /**
     * The five-argument overload below omits the lf flag, so its behaviour for that case is left
     * to each implementation.
     */
    void printLines(final int linesToFeed, final TEXT_SIZE size, final boolean emphasis, final ALIGNMENT align, final String text, boolean lf);

    void printLines(final int linesToFeed, final TEXT_SIZE size, final boolean emphasis, final ALIGNMENT align, final String text);

    void printQRCode(String url);

    void getPrinterModelName(Context c, GenericCallback<String, String> handler);
    void getPrinterStatus(Context c, PrintCallback callback);

    void print(Context c, PrintDelegate delegate, PrintCallback printHandler);
}
