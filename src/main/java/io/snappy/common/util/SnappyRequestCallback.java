package io.snappy.common.util;

import cz.msebera.android.httpclient.Header;

/**
 * callback class which gets called after the REST client gets the response.
 */
public interface SnappyRequestCallback<T> {
    /**
     * response is null when no parse type was given or the body was empty.
     */
    void onSuccess(T response, Header[] headers, int statusCode);
    /**
     * Called on HTTP failures and on success bodies that can't be parsed.
     */
    void onError(ErrorREST errorREST);
}
