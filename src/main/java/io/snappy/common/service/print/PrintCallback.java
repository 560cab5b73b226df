/*
 * Reports a print job's outcome: onSuccess, or onError with a reason.
 */
package io.snappy.common.service.print;

public interface PrintCallback {
    void onSuccess();

    void onError(String reason);
}
