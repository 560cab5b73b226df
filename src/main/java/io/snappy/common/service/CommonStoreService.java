/*
 * Store-level calls for the guest book and the waiting list, in two request styles. Methods that
 * take a SnappyRequestCallback build a SnappyRequest against a full URL and pass it to
 * SnappyRESTClient.genericGet. Methods that take a UICallBack wrap an HttpUtils call in a Task and
 * run it through TaskRunner, which delivers either the result or a ServerException to the
 * callback. The two getWaitingList overloads are chosen by callback type and query different
 * endpoints with differently encoded dates.
 */
package io.snappy.common.service;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import io.snappy.common.model.Lineup;
import io.snappy.common.model.SimpleGuest;
import io.snappy.common.model.WaitingListLineupParams;
import io.snappy.common.model.WaitingListResponse;
import io.snappy.common.util.HttpUtils;
import io.snappy.common.util.SnappyRESTClient;
import io.snappy.common.util.SnappyRequest;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.Utils;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonStoreService {
    /**
     * Each constant's name() is sent as the status parameter, so renaming a constant changes the
     * value the server receives.
     */
    public enum WAITINGLIST_STATUS {
        ALL,
        ACTIVE,
        INACTIVE,
        CUSTOM

    }

    // bitmask
    public static final int WAITINGLIST_ACTIVE_FLAG = 0b11110000;
    /**
     * Together with the active mask above: bits 4 to 7 (240) are active and bits 1 to 3 (14) are
     * inactive. The two masks do not overlap, and bit 0 belongs to neither.
     */
    public static final int WAITINGLIST_INACTIVE_FLAG = 0b00001110;


    public static void getGuestBook(Context context, SnappyRequestCallback<SimpleGuest[]> callback) {
        SnappyRequest snappyRequest = new SnappyRequest.Builder("https://api.example/v1/bp/guest").build();
        SnappyRESTClient.genericGet(context, snappyRequest, callback, SimpleGuest[].class);

    }

    /**
     * Posts the params to /waitinglist on a background thread. TaskRunner calls
     * callback.onPreExecute first, then onPostExecute with the parsed response, or onPostError on
     * a ServerException.
     */
    public static void waitingListAdd(Activity context, WaitingListLineupParams lineup, UICallBack<WaitingListResponse> callback) {
        TaskRunner<String, WaitingListResponse> taskRunner = new TaskRunner<>(new Task<String, WaitingListResponse>() {
            @Override
            public WaitingListResponse doInBackground(String[] ts) throws ServerException {
                return HttpUtils.post(context, "/waitinglist", null, null, lineup, WaitingListResponse.class);
            }

        }, callback);

        // The task ignores its parameter array, so null is passed.
        taskRunner.execute(null);

    }

    public static void getWaitingList(Context context, Date filterDate, WAITINGLIST_STATUS which, String tableCategory, SnappyRequestCallback<List<Lineup>> callback) {
        RequestParams params = new RequestParams();
        // A null or empty category leaves the parameter out entirely instead of sending an empty
        // value.
        if (!TextUtils.isEmpty(tableCategory)) {
            params.put("tableCategory", tableCategory);
        }
        if (filterDate != null) {
            params.put("lineupDate", Utils.converterDateToISO8601String(filterDate));
        }
        params.put("status", which.name());
        SnappyRequest snappyRequest = new SnappyRequest.Builder("https://api.example/v1/bp/lineup").params(params).build();
        // The anonymous TypeToken subclass keeps the generic List<Lineup> type at runtime, so the
        // JSON array can be parsed straight into a list.
        SnappyRESTClient.genericGet(context, snappyRequest, callback, new TypeToken<List<Lineup>>() {}.getType());

    }

    public static void getWaitingList(Activity context, Date filterDate, WAITINGLIST_STATUS which, String tableCategory, UICallBack<List<Lineup>> callback) {

        TaskRunner<String, List<Lineup>> taskRunner = new TaskRunner<>(new Task<String, List<Lineup>>() {
            @Override
            public List<Lineup> doInBackground(String[] ts) throws ServerException {
                Map<String, String> params = new HashMap<>();
                if (!TextUtils.isEmpty(tableCategory)) {
                    params.put("tableCategory", tableCategory);
                }
                if (filterDate != null) {
                    // Here the ISO 8601 date is URL-encoded before it goes into the plain map; the
                    // RequestParams overload above does not do this.
                    params.put("lineupDate", URLEncoder.encode(Utils.converterDateToISO8601String(filterDate)));
                }
                params.put("status", which.name());

                Lineup[] lineups = HttpUtils.get(context, "/waitinglist/all", params, null, Lineup[].class);
                // When Utils.isEmpty reports the array empty, the callback receives null rather
                // than an empty list, so callers must handle null.
                if (!Utils.isEmpty(lineups)) {
                    return Arrays.asList(lineups);
                } else {
                    return null;
                }
            }

        }, callback);

        taskRunner.execute(null);

    }

    public static void getAllWaitingList(Activity context, Date filterDate, String groupName, UICallBack<List<Lineup>> callback) {
        // ALL status with the caller's date; a null date sends no date filter.
        getWaitingList(context, filterDate, WAITINGLIST_STATUS.ALL, groupName, callback);
    }

    public static void getActiveWaitingList(Activity context, String groupName, UICallBack<List<Lineup>> callback) {
        // The active list is always filtered to the current moment via new Date().
        getWaitingList(context, new Date(), WAITINGLIST_STATUS.ACTIVE, groupName, callback);
    }
}
