/*
 * Picks a printer configuration and the adapter that drives it, then forwards print or status
 * requests to that adapter. Saved configurations come from SnappySingleton as a default entry plus
 * a map keyed by printer group name; print uses the group's entry and falls back to the default.
 * getAdapter maps the adaptor type to a vendor adapter. It returns null for a missing
 * configuration, a Micronics entry with no port, or any exception while building, and callers turn
 * that null into an error on the callback.
 */
package io.snappy.common.service;

import android.content.Context;

import io.snappy.common.R;
import io.snappy.common.activity.setting.PrinterConfiguration;
import io.snappy.common.activity.setting.PrinterSavedConfiguration;
import io.snappy.common.service.print.PrintCallback;
import io.snappy.common.service.print.PrintDelegate;
import io.snappy.common.service.print.SnappyPrintAdapter;
import io.snappy.common.service.print.epson.EpsonPrinterAdapter;
import io.snappy.common.service.print.micronics.MicronicsPrinterAdapter;
import io.snappy.common.service.print.sunmi.SunmiPrinterAdapter;
import io.snappy.common.service.print.tsc.TscPrinterAdapter;
import io.snappy.common.service.print.xprinter.XPrinterAdapter;
import io.snappy.common.util.SnappySingleton;

public class PrintService {
    /**
     * Only the default entry counts here, so a printer set for a single group still gives false.
     */
    public static boolean isPrinterSet(Context context) {
        PrinterSavedConfiguration configuration = SnappySingleton.getPrinterConfiguration(context);
        return configuration.defaultConfig != null;
    }

    /**
     * True only when the group has no entry and there is also no default, which matches the
     * fallback used in print.
     */
    public static boolean isPrinterNotSet(Context context, String groupName) {
        PrinterSavedConfiguration configuration = SnappySingleton.getPrinterConfiguration(context);
        return (configuration.map.get(groupName) == null && configuration.defaultConfig == null);
    }

    public static SnappyPrintAdapter getAdapter(Context context) {
        PrinterSavedConfiguration printerSettings = SnappySingleton.getPrinterConfiguration(context);
        return getAdapter(context, printerSettings.defaultConfig);
    }

    public static SnappyPrintAdapter getAdapter(Context context, PrinterConfiguration configuration) {
        if (configuration != null) {
            try {
                // A null adaptorType makes the switch throw NullPointerException, and the catch
                // below turns that into a null adapter.
                switch (configuration.adaptorType) {
                    case MICRONICS:
                        // Micronics is the only type that needs a port; without one, no adapter is
                        // built.
                        if (configuration.printerPort == null) {
                            return null;
                        }
                        return new MicronicsPrinterAdapter(context, configuration);
                    case SUNMI:
                        // The Sunmi adapter is built without the context or the configuration.
                        return new SunmiPrinterAdapter();

                    case EPSON:
                        return new EpsonPrinterAdapter(context, configuration);

                    case TSC:
                        return new TscPrinterAdapter(context, configuration);
                    case XPRINTER:
                        return new XPrinterAdapter(context, configuration);
                    // Throwing into the catch is how unsupported types end up as null.
                    default:
                        throw new Exception("Printer not supported");
                }
            } catch (Exception e) {
                // null will be returned in here
            }
        }
        return null;
    }

    public static void print(Context context, PrintDelegate printData, PrintCallback callback) {
        String groupName = printData.getPrinterCategory();
        PrinterSavedConfiguration configuration = SnappySingleton.getPrinterConfiguration(context);
        PrinterConfiguration config;
        // Example: category "bar" with no "bar" entry uses defaultConfig. With neither, the
        // callback gets the printer_not_set string and no adapter is built.
        if (groupName == null) {
            config = configuration.defaultConfig;
        } else {
            config = configuration.map.get(groupName);
            if (config == null) {
                config = configuration.defaultConfig;
            }
        }

        if (config == null) {
            callback.onError(context.getString(R.string.printer_not_set));
        } else {
            print(context, config, printData, callback);
        }
    }


    public static void print(Context context, PrinterConfiguration config, PrintDelegate printData, PrintCallback callback) {
        try {
            SnappyPrintAdapter adapter = getAdapter(context, config);
            if (adapter != null) {
                adapter.print(context, printData, callback);
            } else {
                // Thrown so the catch reports it. The same catch forwards any exception from the
                // adapter's print as its message, which can be null.
                throw new Exception(context.getString(R.string.printer_not_set));
            }
        }catch (Exception e) {
            callback.onError(e.getMessage());

        }
    }

    public static void getPrinterStatus(Context context, PrintCallback callback) {
        PrinterSavedConfiguration configuration = SnappySingleton.getPrinterConfiguration(context);
        PrinterConfiguration config = configuration.defaultConfig;
        if (config == null) {
            // This overload reports a fixed English text, while the others use the printer_not_set
            // resource.
            callback.onError("Printer not available");
        } else {
            getPrinterStatus(context, config, callback);
        }
    }

    public static void getPrinterStatus(Context context, PrinterConfiguration config, PrintCallback callback) {
        try {

            SnappyPrintAdapter adapter = getAdapter(context, config);
            if (adapter!= null) {
                // A missing adapter is reported straight away, without throwing, and any exception
                // from the adapter is forwarded as its message.
                adapter.getPrinterStatus(context, callback);
            } else {
                callback.onError(context.getString(R.string.printer_not_set));

            }
        } catch (Exception e) {
            callback.onError(e.getMessage());

        }

    }
}
