package io.snappy.common.service.print;

import android.content.Context;

import com.starmicronics.starioextension.StarIoExt;

import io.snappy.common.service.print.micronics.MicronicsPrinterSetting;
import io.snappy.common.service.print.micronics.ModelCapability;

/**
 * Emulation for the saved Star printer, used when the configured model name is not recognised.
 */
public class PrinterSetting {

    /**
     * Looks at the default Star setting saved through GenericPrinterSetting. A known model gives
     * its own emulation, a TSP143 gives StarGraphic, and anything else StarLine, the command set
     * of the desktop Star printers.
     */
    public static StarIoExt.Emulation getEmulation(Context context) {
        try {
            GenericPrinterSetting saved = GenericPrinterSetting.getDefault(context);
            if (saved != null && saved.getType() == GenericPrinterSetting.PrinterType.MICRONICS) {
                MicronicsPrinterSetting printer = saved.getPrinterInfo();
                if (printer != null) {
                    int model = ModelCapability.getModel(printer.getModelName());
                    if (model != ModelCapability.NONE) {
                        return ModelCapability.getEmulation(model);
                    }
                    if (printer.isRaster()) {
                        return StarIoExt.Emulation.StarGraphic;
                    }
                }
            }
        } catch (Exception e) {
            // An unreadable saved setting falls through to the default
        }
        return StarIoExt.Emulation.StarLine;
    }
}
