// Stand-in for the Epson ePOS2 SDK (com.epson.epos2), which is not served by any repository;
// written from the app's callers (EpsonPrinterAdapter, PrinterSettingActivity).
package com.epson.epos2;

/**
 * Failure of a Printer or Discovery call; getErrorStatus() tells which kind.
 */
public class Epos2Exception extends Exception {
    public static final int ERR_PARAM = 1;
    public static final int ERR_CONNECT = 2;
    public static final int ERR_ILLEGAL = 5;
    public static final int ERR_PROCESSING = 6;
    public static final int ERR_DISCONNECT = 10;
    public static final int ERR_FAILURE = 255;

    private final int errorStatus;

    public Epos2Exception(int errorStatus) {
        super("Epos2 error " + errorStatus);
        this.errorStatus = errorStatus;
    }

    public Epos2Exception(int errorStatus, Throwable cause) {
        super("Epos2 error " + errorStatus + ": " + cause.getMessage(), cause);
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}
