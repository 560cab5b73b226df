package io.snappy.common.service.print.xprinter;

/**
 * Outcome of an IMyBinder call, delivered on the main thread.
 */
public interface UIExecute {
    void onSuccess();

    void onFailed();
}
