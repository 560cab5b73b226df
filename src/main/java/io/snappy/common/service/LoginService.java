/*
 * Login, logout, update check and staff account calls. Each wraps its HTTP call in a Task and runs
 * it through TaskRunner, so the call happens off the UI thread and the outcome reaches a
 * UICallBack. authenticate delegates to tryLogin, which sends HTTP Basic credentials and then
 * either saves or clears the stored login data, depending on doSave. clearLoginInfo blanks the
 * password and token keys in a private SharedPreferences file.
 */
package io.snappy.common.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;

import io.snappy.common.app.SnappyBaseApplication;
import io.snappy.common.model.Store;
import io.snappy.common.model.StoreStaff;
import io.snappy.common.model.UpdateResultREST;
import io.snappy.common.util.HttpUtils;
import io.snappy.common.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class LoginService {


    /**
     * Sends a GET to /system/checkAPIVersion with no params or headers and passes the parsed
     * UpdateResultREST to the callback.
     */
    public static void checkForUpdate(Activity context, UICallBack<UpdateResultREST> uiCallBack) {

        TaskRunner<String, UpdateResultREST> taskRunner = new TaskRunner<String, UpdateResultREST>(
                new Task<String, UpdateResultREST>() {
                    @Override
                    public UpdateResultREST doInBackground(String[] params) throws ServerException {
                        return HttpUtils.get(context, "/system/checkAPIVersion", null, null, UpdateResultREST.class);
                    }

                }, uiCallBack);

        taskRunner.execute(null);

    }

    public static void authenticate(final Activity context, final String storeId, final String username, final String password, final boolean doSave, final UICallBack<Store> callBack) {
        TaskRunner<String, Store> taskRunner = new TaskRunner<String, Store>(new Task<String, Store>() {
            @Override
            public Store doInBackground(String[] params) throws ServerException {
                return tryLogin(context, storeId, username, password, doSave);
            }

        }, callBack);

        taskRunner.execute(null);

    }

    private static Store tryLogin(Activity context, String storeId, String userId, String password, boolean saveCredentials) throws ServerException {
        SnappyBaseApplication baseApplication = (SnappyBaseApplication) context.getApplication();
        //using basic authentication
        final String encoded = Base64.encodeToString((userId + ":" + password).getBytes(), Base64.NO_WRAP);

        // For user "a" and password "b", the header is "Basic " plus the Base64 of "a:b", which
        // gives "Basic YTpi". NO_WRAP keeps the encoded value on one line with no trailing
        // newline.
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Basic " + encoded);

        Map<String, String> params = new HashMap<>();
        // The store id goes into the path, and the body and params map are empty, so the
        // credentials travel only in the header.
        Store store = HttpUtils.post(context, "/bp/login/" + storeId, params, headers, new byte[0], Store.class);
        // Preferences change only when a store comes back. A null store leaves them untouched, and
        // a thrown ServerException skips this block entirely. The saved token is read from the
        // application after the post returns.
        if (store != null) {
            if (saveCredentials) {
                Utils.saveLoginPreferences(context, userId, storeId, password, baseApplication.getToken());
            } else {
                LoginService.clearLoginInfo(context);
            }
        }
        return store;
    }

    /**
     * Posts an empty body; the Boolean reply goes to the callback unchanged.
     */
    public static void logout(Activity context, UICallBack<Boolean> callBack) {
        TaskRunner<String, Boolean> task = new TaskRunner<String, Boolean>(new Task<String, Boolean>() {
            @Override
            public Boolean doInBackground(String[] strings) throws ServerException {
                return HttpUtils.post(context, "/storestaff/logout/", null, null, new byte[0], Boolean.class);
            }
        }, callBack);

        task.execute(null);

    }

    /**
     * The token is sent as the whole Authorization value, with no scheme prefix. Any
     * ServerException is caught and turned into null, so this request never reaches onPostError or
     * the forced-login dialog, and callers must treat null as failure.
     */
    public static void getUser(Activity context, String store, String username, String token, UICallBack<Store> callBack) {

        TaskRunner<String, Store> task = new TaskRunner<String, Store>(new Task<String, Store>() {
            @Override
            public Store doInBackground(String[] strings) throws ServerException {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", token);
                try {
                    return HttpUtils.get(context, "/bp/store/" + store + "/" + username, null, headers, Store.class);
                } catch (ServerException e) {
                    return null;
                }
            }
        }, callBack);

        task.execute(null);

    }

    public static void createUser(Activity context, String storeId, StoreStaff staff, UICallBack<Boolean> callBack) {
        TaskRunner<String, Boolean> task = new TaskRunner<String, Boolean>(new Task<String, Boolean>() {
            @Override
            public Boolean doInBackground(String[] strings) throws ServerException {
                // A null staff sends an empty body. If UTF-8 encoding fails, the task returns
                // false without making any request.
                byte[] data = new byte[0];
                if (staff != null) {
                    try {
                        data = new Gson().toJson(staff).getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // we must make sure the data can be encoded
                        return false;
                    }
                }
                return HttpUtils.post(context, "/storestaff/" + storeId, null, null, data, Boolean.class);
            }
        }, callBack);

        task.execute(null);
    }

    public static void clearLoginInfo(Context context) {
        // putString with null removes the key. apply writes asynchronously, so the change may not
        // be on disk when this method returns.
        SharedPreferences sPreference = context.getSharedPreferences("FOODYMON", Context.MODE_PRIVATE);

        // only the password and token are cleared
        sPreference.edit()
                .putString("FOODYMON_PASSWORD", null)
                .putString("FOODYMON_TOKEN", null)
                .apply();
    }

}
