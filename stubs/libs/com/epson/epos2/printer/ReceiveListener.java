// Stand-in for the Epson ePOS2 SDK (com.epson.epos2), which is not served by any repository;
// written from the app's callers (EpsonPrinterAdapter).
package com.epson.epos2.printer;

/**
 * Told, on a background thread, how a Printer.sendData job ended; code 0 is success.
 */
public interface ReceiveListener {
    void onPtrReceive(Printer printer, int code, PrinterStatusInfo status, String printJobId);
}
