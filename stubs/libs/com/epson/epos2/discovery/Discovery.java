// Stand-in for the Epson ePOS2 SDK (com.epson.epos2), which is not served by any repository;
// written from the app's callers (PrinterSettingActivity).
package com.epson.epos2.discovery;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

/**
 * Device search. The stand-in cannot run Epson's network and Bluetooth search protocol: it reports
 * the network printers that the system property epson.printers names, a comma-separated list of
 * "address" or "model@address" (e.g. -Depson.printers=TM-T88VI@127.0.0.1), each once per search,
 * on a background thread as the SDK does. stop forgets the listener.
 */
public class Discovery {
    private static DiscoveryListener listener;

    public static synchronized void start(Context context, FilterOption filter, DiscoveryListener discoveryListener) throws Epos2Exception {
        if (context == null || filter == null || discoveryListener == null) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        listener = discoveryListener;
        final String printers = System.getProperty("epson.printers", "");
        new Thread(() -> {
            for (String printer : printers.split(",")) {
                if (printer.trim().isEmpty()) {
                    continue;
                }
                String[] modelAndAddress = printer.trim().split("@", 2);
                String model = modelAndAddress.length == 2 ? modelAndAddress[0] : "TM-T88VI";
                String address = modelAndAddress[modelAndAddress.length - 1];
                DeviceInfo device = new DeviceInfo(1, "TCP:" + address, model, address, "00:00:00:00:00:00");
                synchronized (Discovery.class) {
                    if (listener != discoveryListener) {
                        return;
                    }
                }
                discoveryListener.onDiscovery(device);
            }
        }, "epos2-discovery").start();
    }

    public static synchronized void stop() throws Epos2Exception {
        listener = null;
    }
}
