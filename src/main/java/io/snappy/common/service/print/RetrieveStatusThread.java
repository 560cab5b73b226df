/*
 * Runs one status query on its own thread. The thread always opens a fresh port by name and
 * releases it in finally before reporting. The outcome is posted to the main thread through
 * resultSendCallback. Each early return skips the final report, so the callback fires once for
 * those paths.
 */
package io.snappy.common.service.print;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

/**
 * Opens the port by name, reads the printer status and releases the port, while holding the
 * caller's lock. The callback gets null when there is no port name, the port cannot be opened or
 * the read fails.
 */
class RetrieveStatusThread extends Thread {
    private String mPortName;
    private String mPortSettings;
    private int mTimeout;
    private Context mContext;
    private StarIOPort mPort;
    /**
     * Threads built with the same lock object do their port work one after another, never
     * interleaved.
     */
    private final Object mLock;
    private Communication.StatusCallback mCallback;

    RetrieveStatusThread(Object lock, String portName, String portSettings, int timeout, Context context, Communication.StatusCallback callback) {
        this.mPort = null;

        this.mPortName = portName;
        this.mPortSettings = portSettings;
        this.mTimeout = timeout;
        this.mContext = context;
        this.mCallback = callback;
        this.mLock = lock;
    }

    @Override
    public void run() {
        synchronized (mLock) {
            StarPrinterStatus status = null;

            try {
                if (mPortName == null) {
                    // The return still passes through finally, but mPort is null there, so nothing
                    // is released and the report at the end is skipped.
                    resultSendCallback(null, mCallback);
                    return;
                }

                mPort = StarIOPort.getPort(mPortName, mPortSettings, mTimeout, mContext);

                if (mPort == null) {
                    resultSendCallback(null, mCallback);
                    return;
                }

                status = mPort.retreiveStatus();
            } catch (StarIOPortException e) {
                // A failed open or read reports null, the same as a missing port name, so the
                // caller cannot tell these cases apart.
                status = null;
            } finally {
                if (mPort != null) {
                    try {
                        // A release failure is ignored, and a status already read is still
                        // reported.
                        StarIOPort.releasePort(mPort);
                    } catch (StarIOPortException e) {
                    }

                    mPort = null;
                }
            }

            // This runs after finally, so the port is released before the callback is queued.
            resultSendCallback(status, mCallback);
        }
    }

    private static void resultSendCallback(final StarPrinterStatus status, final Communication.StatusCallback callback) {
        if (callback != null) {
            // onStatus runs on the main looper, not on this worker thread. With a null callback
            // the status is dropped.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    callback.onStatus(status);
                }
            });
        }
    }
}
