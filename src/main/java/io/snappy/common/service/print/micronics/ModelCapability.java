package io.snappy.common.service.print.micronics;

import com.starmicronics.starioextension.StarIoExt;

import java.util.Locale;

/**
 * Maps the model name a Star port reports to one of the models below and tells what each can do.
 * MicronicsPrinterAdapter treats SP700 (6) as the impact printer with the narrow paper.
 */
public class ModelCapability {
    public static final int NONE = -1;
    public static final int MPOP = 0;
    public static final int FVP10 = 1;
    public static final int TSP100 = 2;
    public static final int TSP650II = 3;
    public static final int TSP700II = 4;
    public static final int TSP800II = 5;
    public static final int SP700 = 6;
    public static final int SM_PORTABLE = 7;
    public static final int SM_L200 = 8;
    public static final int MC_PRINT = 9;
    public static final int TSP100IV = 10;
    public static final int BSC10 = 11;

    /**
     * Name prefixes, checked in order, so the more specific ones come first. For example
     * "TSP143IIILAN (STR_T-001)" is a TSP100 and "TSP143IV" a TSP100IV.
     */
    private static final Object[][] PREFIXES = {
            {"TSP100IV", TSP100IV},
            {"TSP143IV", TSP100IV},
            {"TSP1", TSP100},
            {"TSP65", TSP650II},
            {"TSP7", TSP700II},
            {"TSP8", TSP800II},
            {"SP7", SP700},
            {"MPOP", MPOP},
            {"POP10", MPOP},
            {"FVP10", FVP10},
            {"SM-L", SM_L200},
            {"SM-", SM_PORTABLE},
            {"MC-PRINT", MC_PRINT},
            {"MCP", MC_PRINT},
            {"BSC10", BSC10},
    };

    /**
     * Returns NONE (-1) for a null or unknown name.
     */
    public static int getModel(String modelName) {
        if (modelName == null) {
            return NONE;
        }
        String name = modelName.trim().toUpperCase(Locale.US);
        for (Object[] prefix : PREFIXES) {
            if (name.startsWith((String) prefix[0])) {
                return (Integer) prefix[1];
            }
        }
        return NONE;
    }

    /**
     * The TSP100 (TSP143 up to generation III) only prints raster graphics; every other model
     * takes text commands.
     */
    public static boolean canPrintTextReceiptSample(int model) {
        return model != TSP100;
    }

    public static StarIoExt.Emulation getEmulation(int model) {
        switch (model) {
            case TSP100:
                return StarIoExt.Emulation.StarGraphic;
            case TSP650II:
            case TSP700II:
            case TSP800II:
            case FVP10:
                return StarIoExt.Emulation.StarLine;
            case SP700:
                return StarIoExt.Emulation.StarDotImpact;
            case SM_PORTABLE:
                return StarIoExt.Emulation.EscPosMobile;
            case BSC10:
                return StarIoExt.Emulation.EscPos;
            case MPOP:
            case SM_L200:
            case MC_PRINT:
            case TSP100IV:
                return StarIoExt.Emulation.StarPRNT;
            default:
                return StarIoExt.Emulation.StarLine;
        }
    }
}
