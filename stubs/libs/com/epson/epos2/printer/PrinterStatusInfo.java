// Stand-in for the Epson ePOS2 SDK (com.epson.epos2), which is not served by any repository;
// written from the app's callers (EpsonPrinterAdapter).
package com.epson.epos2.printer;

/**
 * Printer state reported with a finished job. The stand-in only knows whether the connection was
 * up when the job was written.
 */
public class PrinterStatusInfo {
    private final boolean connected;

    PrinterStatusInfo(boolean connected) {
        this.connected = connected;
    }

    public int getConnection() {
        return connected ? Printer.TRUE : Printer.FALSE;
    }
}
