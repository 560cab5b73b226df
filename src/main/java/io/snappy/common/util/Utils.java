package io.snappy.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import io.snappy.common.R;
import io.snappy.common.model.Store;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers shared by both apps: formatting of money, dates and phone numbers, locale
 * handling, keyboard and dialog shortcuts, and a few null-safe checks.
 */
public class Utils {

    /**
     * For example 1700000000000 prints as "2023-11-14 17:13:20" in the device time zone.
     */
    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    private Utils() {
    }

    /**
     * Two nulls are equal; otherwise a.equals(b).
     */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Returns the longest start of s that fits in width print columns. A string with wide
     * characters (differentLength) counts two columns per character, so "咖啡拿铁" with width 5
     * gives "咖啡".
     */
    public static String breakStringInto(String s, boolean differentLength, int width) {
        int chars = differentLength ? width / 2 : width;
        chars = Math.max(0, Math.min(chars, s.length()));
        return s.substring(0, chars);
    }

    /**
     * A count of zero or less gives "".
     */
    public static String repeat(String s, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(s);
        }
        return builder.toString();
    }

    /**
     * No Google Play services client library is on the class path (only the Firebase messaging
     * libraries), so availability can't be checked here; FCM itself reports a missing service
     * when the token is fetched. Always true.
     */
    public static boolean checkPlayServices(Activity activity) {
        return true;
    }

    /**
     * ISO 8601 with milliseconds and offset, for example "2024-03-01T18:30:00.000-05:00".
     */
    public static String converterDateToISO8601String(Date date) {
        return ISODateTimeFormat.dateTime().print(date.getTime());
    }

    /**
     * The device's medium date format followed by its time format, e.g. "Mar 1, 2024 6:30 PM".
     */
    public static String formatDate(Date date, Context context) {
        return android.text.format.DateFormat.getMediumDateFormat(context).format(date)
                + " " + getTimeString(date, context);
    }

    /**
     * Always "yyyy-MM-dd", as printed on receipts.
     */
    public static String getDateString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
    }

    /**
     * The device's 12/24-hour time format; without a context (printers) "HH:mm".
     */
    public static String getTimeString(Date date, Context context) {
        if (context == null) {
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        }
        return android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * Formats the number the way it is written in the locale's country, for example "4165551234"
     * with Canada gives "(416) 555-1234". A number that can't be formatted comes back unchanged.
     */
    public static String formatPhoneNumber(String phone, Locale locale) {
        if (TextUtils.isEmpty(phone)) {
            return phone;
        }
        String formatted = PhoneNumberUtils.formatNumber(phone, locale.getCountry());
        return formatted != null ? formatted : phone;
    }

    /**
     * Joins the calling code ("+44", or "" for +1) and the digits. The national trunk zero is
     * dropped after a calling code, so "07911123456" with "+44" gives "+447911123456".
     */
    public static String formatE164PhoneNumber(String phone, String cc) {
        if (!TextUtils.isEmpty(cc)) {
            phone = phone.replaceFirst("^0+", "");
        }
        return cc + phone;
    }

    /**
     * Longest text the phone field takes for a calling code, counting the separators the
     * formatting watcher inserts: "(416) 555-1234" is 14, "138 0013 8000" is 13. Other codes get
     * 16, the same as the field's default.
     */
    public static int getMaxTelephoneLengthFromTelephoneCode(String telephoneCode) {
        if ("1".equals(telephoneCode)) {
            return 14;
        } else if ("86".equals(telephoneCode)) {
            return 13;
        }
        return 16;
    }

    /**
     * Drawable "flag_" + region in lower case, e.g. "CA" gives R.drawable.flag_ca; 0 when the app
     * has no such flag.
     */
    public static int localeToImageId(Context context, String regionCode) {
        return context.getResources().getIdentifier("flag_" + regionCode.toLowerCase(Locale.ROOT),
                "drawable", context.getPackageName());
    }

    /**
     * Turns a lineup code such as "B12" into an all-digit 5-digit code for keypad entry: the
     * 1-based position of its letter prefix in lineupCodes (the table categories' codes), then the
     * number padded to 4 digits, e.g. "B12" with ["A", "B"] gives "20012". With at most one table
     * category, or a prefix not in the list, the number alone is padded to 5 digits ("00012").
     * Returns "" when lineupCode has no number. The code is made of ASCII digits whatever the
     * locale.
     */
    public static String get5DigitLineupCode(String localeCode, String lineupCode, int numTableCategories, List<String> lineupCodes) {
        if (TextUtils.isEmpty(lineupCode)) {
            return "";
        }
        String number = lineupCode.replaceAll("\\D", "");
        if (number.isEmpty()) {
            return "";
        }
        String prefix = lineupCode.replaceAll("\\d", "");
        int category = lineupCodes == null ? -1 : lineupCodes.indexOf(prefix);
        int value = Integer.parseInt(number.length() > 4 ? number.substring(number.length() - 4) : number);
        if (numTableCategories > 1 && category >= 0 && category < 9) {
            return String.format(Locale.ROOT, "%d%04d", category + 1, value);
        }
        return String.format(Locale.ROOT, "%05d", value);
    }

    /**
     * -1 when the device has no back camera (the scanner then opens its default camera).
     */
    public static int getBackFacingCameraId() {
        return getCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static int getFrontFacingCameraId() {
        return getCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static int getCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * For example 12.5 with Canada gives "$12.50".
     */
    public static String getCurrencyString(double amount, Locale locale) {
        return NumberFormat.getCurrencyInstance(locale).format(amount);
    }

    /**
     * Formats in the store's locale.
     */
    public static String getCurrencyString(double amount, Store store) {
        return getCurrencyString(amount, getLocaleFromString(store.getLocale()));
    }

    /**
     * For example 20 with Canada gives "$20".
     */
    public static String getCurrencyStringWithoutCents(double amount, Locale locale) {
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(0);
        return format.format(amount);
    }

    /**
     * The string resId in the given locale (e.g. "zh_CN"), whatever language the app shows.
     */
    public static String getLanguageString(Context context, String localeCode, int resId, Object... args) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(getLocaleFromString(localeCode));
        return context.createConfigurationContext(configuration).getResources().getString(resId, args);
    }

    /**
     * "en" gives English, "en_CA" or "en-CA" gives English (Canada). Empty gives the device
     * locale.
     */
    public static Locale getLocaleFromString(String localeCode) {
        if (TextUtils.isEmpty(localeCode)) {
            return Locale.getDefault();
        }
        String[] parts = localeCode.split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * The view should already have the focus.
     */
    public static void showKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Reads the whole stream as UTF-8. The caller closes it.
     */
    public static String inputStreamToString(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
        return output.toString("UTF-8");
    }

    /**
     * True on Sunmi devices, which have a built-in printer and scanner.
     */
    public static boolean isSunmiEnabled(Context context) {
        return "SUNMI".equalsIgnoreCase(Build.MANUFACTURER) || "SUNMI".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isValidEmailAddress(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A login answer counts only if it names a store.
     */
    public static boolean isValidStore(Store store) {
        return store != null && !TextUtils.isEmpty(store.getStoreId());
    }

    /**
     * Half-up, e.g. 6.375 to 2 places gives 6.38.
     */
    public static double round(double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Saves what LogoActivity needs to log in again silently, and adds the user to the ids
     * RewardsLoginActivity offers for completion.
     */
    public static void saveLoginPreferences(Context context, String userId, String storeId, String password, String token) {
        SharedPreferences preferences = context.getSharedPreferences("FOODYMON", Context.MODE_PRIVATE);
        Set<String> users = new HashSet<>(preferences.getStringSet("FOODYMON_USER_SET", new HashSet<String>()));
        users.add(userId);
        preferences.edit()
                .putString("FOODYMON_USER", userId)
                .putString("FOODYMON_STORE_ID", storeId)
                .putString("FOODYMON_PASSWORD", password)
                .putString("FOODYMON_TOKEN", token)
                .putStringSet("FOODYMON_USER_SET", users)
                .apply();
    }

    /**
     * OK runs onConfirm; Cancel only closes the dialog.
     */
    public static void showConfirmationDialog(Context context, String title, String message, Runnable onConfirm) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, which) -> onConfirm.run())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Can only be closed with OK, which runs onOk.
     */
    public static void showOkDialog(Context context, String title, String message, Runnable onOk) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> onOk.run())
                .show();
    }
}
