// Stand-in for the Epson ePOS2 SDK (com.epson.epos2), which is not served by any repository;
// written from the app's callers (PrinterSettingActivity).
package com.epson.epos2.discovery;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

/**
 * Device search. The stand-in cannot run Epson's network and Bluetooth search protocol, so a
 * search finds nothing: start only records the listener and stop forgets it.
 */
public class Discovery {
    private static DiscoveryListener listener;

    public static synchronized void start(Context context, FilterOption filter, DiscoveryListener discoveryListener) throws Epos2Exception {
        if (context == null || filter == null || discoveryListener == null) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        listener = discoveryListener;
    }

    public static synchronized void stop() throws Epos2Exception {
        listener = null;
    }
}
