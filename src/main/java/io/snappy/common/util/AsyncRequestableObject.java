package io.snappy.common.util;

import android.app.Activity;

import io.snappy.common.service.ServerException;
import io.snappy.common.service.UICallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * Data loaded from the server on demand. getData starts a request and queues the callback;
 * the subclass's request calls onRequestReturned, which hands the data to every queued callback
 * and starts the expiry clock. A request that fails calls onRequestFailed, which hands the error
 * to every queued callback.
 */
public abstract class AsyncRequestableObject<T> {
    private static final long EXPIRY_MILLIS = 10 * 60 * 1000;

    private final List<UICallBack<T>> waitingCallbacks = new ArrayList<>();
    private long returnedAt = 0;

    /**
     * Starts the request; it must end with onRequestReturned or onRequestFailed on the main thread.
     */
    public abstract void initiateRequest(Activity activity);

    protected void onRequestReturned(T data) {
        returnedAt = System.currentTimeMillis();
        for (UICallBack<T> callback : takeWaitingCallbacks()) {
            callback.onPostExecute(data);
        }
    }

    protected void onRequestFailed(ServerException error) {
        for (UICallBack<T> callback : takeWaitingCallbacks()) {
            callback.onPostError(error);
        }
    }

    /**
     * Empties the queue before any callback runs, so a callback that asks again queues anew.
     */
    private List<UICallBack<T>> takeWaitingCallbacks() {
        List<UICallBack<T>> callbacks = new ArrayList<>(waitingCallbacks);
        waitingCallbacks.clear();
        return callbacks;
    }

    /**
     * True before the first return and once it is more than 10 minutes old.
     */
    public boolean isExpired() {
        return returnedAt == 0 || System.currentTimeMillis() - returnedAt > EXPIRY_MILLIS;
    }

    /**
     * Always asks the server again; the owner serves its cache itself while it is not expired. A
     * null callback just refreshes the data.
     */
    public void getData(Activity activity, UICallBack<T> callback) {
        if (callback != null) {
            callback.onPreExecute();
            waitingCallbacks.add(callback);
        }
        initiateRequest(activity);
    }
}
