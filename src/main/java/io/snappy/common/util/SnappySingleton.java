package io.snappy.common.util;

import android.content.Context;

import io.snappy.common.activity.setting.PrinterConfiguration;
import io.snappy.common.activity.setting.PrinterSavedConfiguration;
import io.snappy.common.model.Store;
import io.snappy.common.model.StoreStaff;

import java.util.Locale;

/**
 * Process-wide session state read by code that has no access to the application: the app type,
 * the logged-in store, the auth and push tokens and the display language. Nothing here survives
 * the process; the application sets it again on start and login.
 */
public class SnappySingleton {
    private static final SnappySingleton instance = new SnappySingleton();

    private static String appType;
    private static String gcmToken;
    private static String languageCode;
    private static String token;
    private static Store store;

    /**
     * Glide signature for images: one value per process, so images are fetched again after a
     * restart.
     */
    public final String cache_key = String.valueOf(System.currentTimeMillis());

    private SnappySingleton() {
    }

    public static SnappySingleton getInstance() {
        return instance;
    }

    public static String getAppType() {
        return appType;
    }

    public static void setAppType(String appType) {
        SnappySingleton.appType = appType;
    }

    public static String getGcmToken() {
        return gcmToken;
    }

    public static void setGcmToken(String gcmToken) {
        SnappySingleton.gcmToken = gcmToken;
    }

    public static String getLanguageCode() {
        return languageCode;
    }

    public static void setLanguageCode(String languageCode) {
        SnappySingleton.languageCode = languageCode;
    }

    /**
     * Null after logout; SnappyRESTClient then sends no Authorization header.
     */
    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        SnappySingleton.token = token;
    }

    public static Store getStore() {
        return store;
    }

    public static void setStore(Store store) {
        SnappySingleton.store = store;
    }

    /**
     * The staff member who logged in to the store, or null before login.
     */
    public static StoreStaff getUser() {
        return store != null ? store.getStaff() : null;
    }

    /**
     * The store's locale; Canada when no store is logged in, as in the applications.
     */
    public static Locale getStoreLocale() {
        return store != null ? Utils.getLocaleFromString(store.getLocale()) : Locale.CANADA;
    }

    /**
     * ISO country of the store's locale, e.g. "CA", as phone number formatting takes it.
     */
    public static String getCountryCode() {
        return getStoreLocale().getCountry();
    }

    /**
     * The printers saved for this app: the default one and one per print category. Never null;
     * an empty configuration when nothing was saved.
     */
    public static PrinterSavedConfiguration getPrinterConfiguration(Context context) {
        PrinterSavedConfiguration configuration = PrinterSavedConfiguration.loadConfiguration(context, appType);
        return configuration != null ? configuration : new PrinterSavedConfiguration();
    }

    /**
     * Saves the printer as the default one when category is null, otherwise as the printer of
     * that category.
     */
    public static void savePrinterConfiguration(Context context, PrinterConfiguration printer, String category) {
        PrinterSavedConfiguration configuration = getPrinterConfiguration(context);
        if (category == null) {
            configuration.defaultConfig = printer;
        } else {
            configuration.map.put(category, printer);
        }
        configuration.save(context, appType);
    }
}
