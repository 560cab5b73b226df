/*
 * Gathers shared helpers for the rewards screens: request codes that callers match when results
 * come back, settings read and written through SharedPreferences, launching the operator password
 * screen, and choosing how a QR code is scanned. Most settings live in the default preferences,
 * while the language lives in a separate named preferences file, so both stores should be reached
 * through these methods. Enum settings are stored by constant name and parsed back with a
 * fallback. scanForQR reads the external-scanner setting first, so setIsExternalScanner changes
 * which screen later scans open.
 */
package io.snappy.snappyrewards.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.model.Translation;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.activity.ExternalScannerActivity;
import io.snappy.snappyrewards.activity.OperatorPasswordActivity;
import io.snappy.snappyrewards.activity.ScanCPActivity;

public class RewardsUtil {

    private static final String SHARE_PREFERENCE_REWARDS_LANGUAGE_KEY = "rewardsLanguage";

    /**
     * Per-machine key prefix: the machine id is appended, so machine "A7" gets "loginPassword_A7"
     * and each machine keeps its own value.
     */
    private static String PREF_LOGIN_PASSWORD_PREFIX = "loginPassword_";
    private static String PREF_OPERATION_PASSWORD_PREFIX = "operationPassword_";
    private static String PREF_CAMERA_MODE = "cameraMode";
    private static String PREF_OPERATION_MODE = "operatorMode";
    private static String PREF_PRINT_QUEUE = "printQueue";
    private static String PREF_EXTERNAL_SCANNER = "externalScanner";

    private static String PREF_REMEMBER_LOGIN = "rememberLogin";

    /**
     * Callers tell results apart by these codes, so every value here must stay distinct; 102 and
     * 103 sit below the rest, filling the gap between 101 and 104.
     */
    public static final int REQUEST_CODE_OPERATOR_PASSWORD = 101;
    public static final int REQUEST_CODE_OPERATOR_PASSWORD_FOR_EXIT = 104;
    public static final int REQUEST_CODE_OPERATOR_PASSWORD_FOR_DEPOSIT = 105;
    public static final int REQUEST_CODE_OPERATOR_PASSWORD_FOR_PAY_FEE = 106;

    public static final int REQUEST_CODE_PRINT_RECEIPT_FOR_PAY_FEE = 107;
    public static final int REQUEST_CODE_PRINT_RECEIPT_FOR_DEPOSIT = 108;
    public static final int REQUEST_CODE_PRINT_RECEIPT_FOR_REWARDS = 109;
    public static final int REQUEST_CODE_PRINT_RECEIPT_FOR_PAY_BILL = 110;
    public static final int REQUEST_CODE_PRINT_RECEIPT_FOR_REDEEM = 111;

    public static final int INTENT_REQUEST_CODE_MOBILE_CONFIRMATION = 112;
    public static final int INTENT_REQUEST_CODE_SUNMI_QR_SCAN = 113;
    public static final int INTENT_REQUEST_CODE_CARD_SCAN = 114;
    public static final int INTENT_REQUEST_CODE_CUSTOMER_DETAIL = 115;
    public static final int INTENT_REQUEST_CODE_REDEEM = 116;
    public static final int INTENT_REQUEST_CODE_COUNTDOWNACTIVITY = 117;
    public static final int INTENT_REQUEST_CODE_REGISTRATION_DATE_PICKER = 118;
    public static final int INTENT_REQUEST_CODE_PUNCHCARD_MORE = 119;
    public static final int INTENT_REQUEST_CODE_PUNCHCARD_EARN = 120;
    public static final int INTENT_REQUEST_CODE_SCAN_GIFT_CARD = 121;
    public static final int INTENT_REQUEST_CODE_REGISTER = 122;
    public static final int INTENT_REQUEST_CODE_CUSTOMER_PURCHASE = 123;
    public static final int INTENT_REQUEST_CODE_OPERATION_PASSWORD_PROMPT = 124;
    public static final int INTENT_REQUEST_CODE_OPERATOR_WAIT_MEMBERSHIP_PAY = 125;
    public static final int INTENT_REQUEST_CODE_CUSTOMER_MEMBERSHIP_PAY_APPROVE = 126;
    public static final int INTENT_REQUEST_CODE_CUSTOMER_MEMBERSHIP_PAY_VALIDATE = 127;
    public static final int INTENT_REQUEST_CODE_OPERATOR_DEPOSIT = 128;
    public static final int INTENT_REQUEST_CODE_SCAN_CP_QRCODE = 103;
    /**
     * Passed to requestPermissions by scanForQR, so the answer arrives in
     * onRequestPermissionsResult under this code rather than in onActivityResult.
     */
    public static final int INTENT_REQUEST_CODE_CAMERA_PERMISSION = 102;

    /**
     * Stored in preferences by constant name, so renaming a constant makes saved values unreadable
     * and the getter falls back to its default.
     */
    public enum OPERATION_MODE {Standard, Customer, Operator}

    public enum CAMERA_MODE {Front, Back}

    public interface Callback {
        void onCallback(Object o);
    }

    public static void handleCriticalError(Context context) {
        handleCriticalError(context, null);
    }

    /**
     * A null message shows the fixed restart text; showing the toast is the only effect, nothing
     * is closed or restarted.
     */
    public static void handleCriticalError(Context context, String message) {
        Toast.makeText(context, message != null ? message : "Unexpected error encountered, please restart application", Toast.LENGTH_LONG).show();
    }

    public static void showOperatorPasswordPrompt(Activity context, String message, boolean allowCancel, int requestCode) {
        // Uses the defaults: cancel needs no password, the default OK label, and no enter mode.
        showOperatorPasswordPrompt(context, message, allowCancel, false, null, requestCode, false);
    }

    /**
     * Starts the password screen for a result; the outcome comes back to the caller's
     * onActivityResult under requestCode, so that code must identify which action was waiting on
     * the password.
     */
    public static void showOperatorPasswordPrompt(Activity context, String message, boolean allowCancel, boolean cancelNeedsPassword, String okLabel, int requestCode, boolean showEnter) {
        Intent intent = new Intent(context, OperatorPasswordActivity.class);
        intent.putExtra("message", message);
        intent.putExtra("allowCancel", allowCancel);
        intent.putExtra("cancelRequiresPassword", cancelNeedsPassword);
        // okLabel and enterMode are only put when set, so the password screen sees them as absent
        // rather than as null or false.
        if (okLabel != null) {
            intent.putExtra("okLabel", okLabel);
        }
        if (showEnter) {
            intent.putExtra("enterMode", true);
        }
        context.startActivityForResult(intent, requestCode);
    }

    public static String getSavedLanguage(Context context) {
        // Reads from a named preferences file, not the default one the other settings use; returns
        // null until saveLanguage has run once.
        SharedPreferences sharedPref = context.getSharedPreferences(
                "FOODYMON", Context.MODE_PRIVATE);
        return sharedPref.getString(SHARE_PREFERENCE_REWARDS_LANGUAGE_KEY, null);
    }

    public static void saveLanguage(Context context, String language) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "FOODYMON", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(SHARE_PREFERENCE_REWARDS_LANGUAGE_KEY, language);
        editor.apply();
    }

    public static boolean isExternalScanner(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_EXTERNAL_SCANNER, false);
    }

    public static void setIsExternalScanner(Context context, boolean b) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_EXTERNAL_SCANNER, b).apply();
    }

    public static boolean isPrintQueue(Context context) {
        // Defaults to true, so a fresh install uses the print queue until it is turned off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PRINT_QUEUE, true);
    }

    public static void setUsePrintQueue(Context context, boolean b) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_PRINT_QUEUE, b).apply();
    }

    public static OPERATION_MODE getOperationMode(Context context) {
        // The stored string must match a constant name exactly; an unknown value makes valueOf
        // throw and the catch returns Standard instead.
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_OPERATION_MODE, OPERATION_MODE.Standard.name());
        try {
            return OPERATION_MODE.valueOf(mode);
        } catch (Exception e) {
            return OPERATION_MODE.Standard;
        }
    }

    public static void setOperationMode(Context context, OPERATION_MODE mode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_OPERATION_MODE, mode.name()).apply();
    }

    public static CAMERA_MODE getCameraMode(Context context) {
        // Same fallback as the operation mode: any unparseable stored value reads as Front.
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_CAMERA_MODE, CAMERA_MODE.Front.name());
        try {
            return CAMERA_MODE.valueOf(mode);
        } catch (Exception e) {
            return CAMERA_MODE.Front;
        }
    }

    public static void setCameraMode(Context context, CAMERA_MODE mode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_CAMERA_MODE, mode.name()).apply();
    }

    public static void setOperationPassword(Context context, String value, String machineId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_OPERATION_PASSWORD_PREFIX + machineId, value).apply();
    }

    public static String getOperationPassword(Context context, String machineId) {
        // Must be called with the same machineId used when saving; returns null when nothing was
        // saved for that machine.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_OPERATION_PASSWORD_PREFIX + machineId, null);
    }

    public static void setLoginPassword(Context context, String value, String machineId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_LOGIN_PASSWORD_PREFIX + machineId, value).apply();
    }

    public static String getLoginPassword(Context context, String machineId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LOGIN_PASSWORD_PREFIX + machineId, null);
    }

    public static void setPrefRememberLogin(Context ctx, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(PREF_REMEMBER_LOGIN, value).apply();
    }

    public static boolean getPrefRememberLogin(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PREF_REMEMBER_LOGIN, true);
    }

    /**
     * Scans the headers in order and returns the value of the first one named access-token,
     * ignoring case; null headers or no match yields null.
     */
    public static String getAuthToken(Header[] headers) {
        if (headers != null) {
            for (Header h : headers) {
                if ("access-token".equalsIgnoreCase(h.getName())) {
                    return h.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Falls back to defaultText both when there is no Translation and when it has no string for
     * lang.
     */
    public static String getTranslationString(Translation trans, String lang, String defaultText) {
        if (trans == null) {
            return defaultText;
        } else {
            String t = trans.getStringForLang(lang);
            return t != null ? t : defaultText;
        }
    }

    /**
     * Picks one of three scanners in a fixed order: the external scanner screen if that setting is
     * on, otherwise the scanner app if Utils reports it enabled, otherwise the camera screen.
     * Results for the first and last come back under requestCodeSnappyScanner, the middle one
     * under requestCodeSunmi.
     */
    public static void scanForQR(Activity activity, int requestCodeSnappyScanner, int requestCodeSunmi, boolean allowGiftCard, String title, String instruction) {
        if (isExternalScanner(activity)) {
            Intent intent = new Intent(activity, ExternalScannerActivity.class);
            intent.putExtra("allowGiftCard", allowGiftCard);
            activity.startActivityForResult(intent, requestCodeSnappyScanner);
        } else if (Utils.isSunmiEnabled(activity)) {
            // Names the scanner app's activity directly by package and class; allowGiftCard, title
            // and instruction are not passed to it.
            Intent intent = new Intent("com.summi.scan");
            intent.setClassName("com.sunmi.sunmiqrcodescanner", "com.sunmi.sunmiqrcodescanner.activity.ScanActivity");
            activity.startActivityForResult(intent, requestCodeSunmi);
        } else {
            // Without camera permission the method only asks for it and launches nothing; the
            // caller must call scanForQR again once the grant arrives under
            // INTENT_REQUEST_CODE_CAMERA_PERMISSION.
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.CAMERA},
                        INTENT_REQUEST_CODE_CAMERA_PERMISSION);
            } else {
                // title and instruction reach only this camera screen.
                Intent intent = new Intent(activity, ScanCPActivity.class);
                intent.putExtra("allowGiftCard", allowGiftCard);
                intent.putExtra("title", title);
                intent.putExtra("instruction", instruction);
                activity.startActivityForResult(intent, requestCodeSnappyScanner);
            }
        }
    }

}
