package io.snappy.common.util;

/**
 * Result of an asynchronous call: onSuccess with the value, or onError with what went wrong.
 */
public interface GenericCallback<S, E> {
    void onSuccess(S result);

    void onError(E error);
}
