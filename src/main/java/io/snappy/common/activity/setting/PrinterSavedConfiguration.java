/*
 * Keeps, for each category, a map of printer configurations and one default configuration, stored
 * as a JSON string in the default shared preferences and converted both ways with Gson. The key is
 * a fixed prefix followed by the category, so loadConfiguration and save must be given the same
 * category string to reach the same entry.
 */
package io.snappy.common.activity.setting;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class PrinterSavedConfiguration {
    private static final String PREF_KEY_SNAPPY_PRINTER_CONFIG = "Snappy_Printer_Config_";
    public Map<String, PrinterConfiguration> map = new HashMap<>();
    public PrinterConfiguration defaultConfig;

    public static PrinterSavedConfiguration loadConfiguration(Context context, String selectedCategory) {
        String config = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_KEY_SNAPPY_PRINTER_CONFIG + selectedCategory, null);
        if (!TextUtils.isEmpty(config)) {
            return new Gson().fromJson(config, PrinterSavedConfiguration.class);
        }
        // A missing or empty stored string yields null rather than an empty configuration, so
        // callers must handle null.
        return null;
    }

    /**
     * Overwrites any earlier entry for this category, and apply writes it to disk asynchronously.
     */
    public void save(Context context, String category) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREF_KEY_SNAPPY_PRINTER_CONFIG + category, new Gson().toJson(this))
                .apply();
    }
}
