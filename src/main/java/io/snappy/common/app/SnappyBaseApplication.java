/*
 * Base application that sets up process-wide services at startup: it records the app type, routes
 * uncaught exceptions to ErrorHandler on the main thread, and initialises Firebase before fetching
 * the FCM token into SnappySingleton asynchronously. It also keeps the session token, mirrored
 * into SnappySingleton, and owns at most one PrintThread, started and stopped through its methods.
 * Subclasses supply the app name, user, store, return-to-login handling and topic list.
 * Store-based helpers fall back to "-1" or a Canadian locale when no store is set.
 */
package io.snappy.common.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import io.snappy.common.R;
import io.snappy.common.model.Store;
import io.snappy.common.model.StoreStaff;
import io.snappy.common.service.ErrorHandler;
import io.snappy.common.service.print.PrintThread;
import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.Utils;

import java.util.List;
import java.util.Locale;

public abstract class SnappyBaseApplication extends Application {

    /**
     * Never null: setToken turns null into an empty string.
     */
    private String token;
    private PrintThread printThread;

    public SnappyBaseApplication(){
        super();
        token = "";
    }
    @Override
    public void onCreate() {
        super.onCreate();
        SnappySingleton.setAppType(getAppName());

        // Installed as the default for all threads, so any uncaught exception goes to
        // handleUncaughtException.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                SnappyBaseApplication.this.handleUncaughtException(e);
            }
        });

        // Initialize Firebase
        FirebaseApp.initializeApp(this);

        // get FCM token
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        // This local token goes only to SnappySingleton as the FCM token; it does
                        // not touch the session token field.
                        String token = instanceIdResult.getToken();
                        SnappySingleton.setGcmToken(token);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(getApplicationContext(), "Error Obtaining FCM Token, this session will not be able to receive notifications", Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void handleUncaughtException(Throwable e) {

        e.printStackTrace();
        // If it's UI thread
        if (isUIThread()){
            ErrorHandler.report(this);
        } else { // If it isn't, run on UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ErrorHandler.report(SnappyBaseApplication.this);
                }
            });
        }
    }

    private boolean isUIThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public String getModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the manufacturer, e.g. manufacturer "Maker" with model "Maker 5" gives
        // "Maker 5", while model "5" gives "Maker 5".
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public  String getVersion(){
        String versionName = "";
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SnappyBaseApplication", "Package not found", e);
        }
        if (info != null) {
            versionName = info.versionName;
            return versionName;
        } else {
            // "-1" is returned when the package lookup failed and no version name is known.
            return "-1";
        }

    }
    public String getStoreId() {
        if (getStore() != null) {
            return getStore().getStoreId();
        }
        // "-1" stands in as the store ID when no store is set.
        return "-1";
    }
    public String getAndroidId() {
        return Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
    public void onLogout() {
        setToken(null);
    }
    public String getToken() {
        return token;
    }
    /**
     * The field gets "" for null, but SnappySingleton receives t exactly as given, including null.
     */
    public void setToken(String t) {
        if(t != null) {
            token = t;
        } else {
            token = "";
        }

        SnappySingleton.setToken(t);

    }
    public abstract String getAppName();
    public abstract StoreStaff getUser_2();
    public abstract Store getStore();
    public abstract void handleReturnToLogin(Context context);
    protected abstract List<String> getGCMTopicList();

    public void startPrintThread() {
        // The null check keeps repeated calls from starting a second thread.
        if(printThread == null) {
            printThread = new PrintThread(this);
            printThread.start();
        }
    }
    public PrintThread getPrintThread() {
        return printThread;
    }

    public void terminatePrintThread() {
        if(printThread != null) {
            printThread.terminate();
            // Clearing the field after terminate lets a later startPrintThread create a new
            // thread.
            printThread = null;
        }
    }

    public Locale getLocale(){
        Store store = getStore();
        if(store != null){
            return Utils.getLocaleFromString(store.getLocale());
        }else {
            // Without a store, the locale defaults to Canada, so getCountryCode then returns "CA".
            return Locale.CANADA;
        }
    }

    public String getCountryCode(){
        return getLocale().getCountry();
    }

    public void registerTopics(){
        List<String> topicList = getGCMTopicList();
        String topicSuffix = getString(R.string.topic_suffix);
        for(String topic : topicList) {
            // A non-empty suffix resource is appended to each topic, e.g. "abc" with suffix "-x"
            // becomes "abc-x".
            if(!TextUtils.isEmpty(topicSuffix)) {
                topic = topic + topicSuffix;
            }
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    public void unregisterTopics(){
        List<String> topicList = getGCMTopicList();
        String topicSuffix = getString(R.string.topic_suffix);
        for(String topic : topicList) {
            // The same suffix rule as registerTopics, so the unsubscribed names match the
            // subscribed ones.
            if(!TextUtils.isEmpty(topicSuffix)) {
                topic = topic + topicSuffix;
            }
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
    }




    protected String getLineupTopicHeader(Store store) {
        // Topic names join the store ID and a tag, e.g. store ID "12" gives "12-lineup"; the
        // methods below use fixed numeric tags the same way.
        return store.getStoreId() + "-" + "lineup";
    }
    protected String getLineupUpdateTopicHeader(Store store) {
        return store.getStoreId() + "-" + "100";
    }
    public String getLineupTableUpdateTopicHeader(Store store) {
        return store.getStoreId() + "-" + "101";
    }
    public String getReservationLineupTableUpdateTopicHeader(Store store) {
        return store.getStoreId() + "-" + "111";
    }
}
