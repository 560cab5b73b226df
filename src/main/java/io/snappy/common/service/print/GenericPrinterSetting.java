package io.snappy.common.service.print;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import io.snappy.common.service.print.micronics.MicronicsPrinterSetting;
import io.snappy.common.util.Utils;

/**
 * A generic printer setting wrapper, which stores a specific printer setting as JSON.
 */
public class GenericPrinterSetting {

    /**
     * Key in the default SharedPreferences under which the whole wrapper is stored as JSON.
     */
    private static final String PREF_KEY_SNAPPY_PRINTER_SETTING = "SnappyPrinterSetting";

    private PrinterType type;

    private String printerInfoString;

    /**
     * Transient, so Gson skips this field and only type and printerInfoString are persisted. On an
     * object read back by getDefault it is null until getPrinterInfo parses it.
     */
    private transient Object printerInfo;

    public GenericPrinterSetting(PrinterType type, Object printerInfo) {
        this.type = type;
        this.printerInfo = printerInfo;
        if (printerInfo != null) {
            printerInfoString = new Gson().toJson(printerInfo);
        }
    }

    public PrinterType getType() {
        return type;
    }

    /**
     * @param <T> The possible type of the printer info, it could be any printer setting classes.
     */
    public <T> T getPrinterInfo() {
        // Only MICRONICS is rebuilt from JSON. For any other type, a restored setting returns
        // null. The cast is unchecked, so choosing the wrong T fails at the caller.
        if (printerInfo == null) {
            switch (type) {
                case MICRONICS:
                    printerInfo = new Gson().fromJson(printerInfoString, MicronicsPrinterSetting.class);
                    break;
            }
        }
        return (T) printerInfo;
    }

    /**
     * Save the given setting as default.
     * @param context   The current context
     * @param setting   The setting to save. If it is null, the setting will be wiped out.
     */
    public static void saveAsDefault(Context context, GenericPrinterSetting setting) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (setting == null) {
            preferences.edit().remove(PREF_KEY_SNAPPY_PRINTER_SETTING).apply();
        } else {
            preferences.edit().putString(PREF_KEY_SNAPPY_PRINTER_SETTING,
                    new Gson().toJson(setting)).apply();
        }
    }

    /**
     * Get the current default printer setting, or null if none is saved.
     * @param context   The current context
     */
    public static GenericPrinterSetting getDefault(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String json = preferences.getString(PREF_KEY_SNAPPY_PRINTER_SETTING, null);
        // A missing key and an empty string both mean no default setting.
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        return new Gson().fromJson(json, GenericPrinterSetting.class);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GenericPrinterSetting)) {
            return false;
        }

        GenericPrinterSetting that = (GenericPrinterSetting) o;
        // Types are compared first, so printer infos of different classes are never compared. Both
        // sides are lazily parsed by getPrinterInfo.
        if(that.getType() != getType()) {
            return false;
        }

        return Utils.equals(that.getPrinterInfo(), getPrinterInfo());
    }

    public enum PrinterType {
        MICRONICS,
        SUNMI,
    };
}
