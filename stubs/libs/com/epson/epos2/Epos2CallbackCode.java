// Stand-in for the Epson ePOS2 SDK (com.epson.epos2), which is not served by any repository;
// written from the app's callers (EpsonPrinterAdapter).
package com.epson.epos2;

/**
 * Result codes that a ReceiveListener is told.
 */
public class Epos2CallbackCode {
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_ERR_FAILURE = 255;
}
