/*
 * Prints through a checked block under the shared lock. beginCheckedBlock reads the status before
 * the write, and endCheckedBlock waits for the printer and reads it again. Before each step,
 * result is set to that step's error code. Any StarIOPortException, including the ones thrown here
 * for offline, cover open or no paper, therefore reports the step where it stopped, with the
 * exception text as message. Its static resultSendCallback is also the reporting path of the other
 * send threads in this package.
 */
package io.snappy.common.service.print;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

/**
 * Writes the commands inside a checked block while holding the caller's lock: the printer must be
 * online before the write, and the status read after it must show no error.
 */
class SendCommandThread extends Thread {
    private final Object mLock;
    private Communication.SendCallback mCallback;
    private byte[] mCommands;

    private StarIOPort mPort;

    /**
     * null marks a port handed in by the caller; finally checks this before releasing.
     */
    private String mPortName = null;
    private String mPortSettings;
    private int mTimeout;
    private Context mContext;

    /**
     * No timeout or context is kept, since this path never opens a port.
     */
    SendCommandThread(Object lock, byte[] commands, StarIOPort port, Communication.SendCallback callback) {
        mLock = lock;
        mCommands = commands;
        mPort = port;
        mCallback = callback;
    }

    SendCommandThread(Object lock, byte[] commands, String portName, String portSettings, int timeout, Context context, Communication.SendCallback callback) {
        mLock = lock;
        mCommands = commands;
        mPortName = portName;
        mPortSettings = portSettings;
        mTimeout = timeout;
        mContext = context;
        mCallback = callback;
    }

    @Override
    public void run() {
        synchronized (mLock) {
            Communication.Result result = Communication.Result.ErrorOpenPort;
            String message = null;

            try {
                if (mPort == null) {
                    if (mPortName == null) {
                        resultSendCallback(false, result, null, mCallback);
                        return;
                    }

                    mPort = StarIOPort.getPort(mPortName, mPortSettings, mTimeout, mContext);
                }

                if (mPort == null) {
                    resultSendCallback(false, result, null, mCallback);
                    return;
                }

                result = Communication.Result.ErrorBeginCheckedBlock;
                StarPrinterStatus status = mPort.beginCheckedBlock();
                // If the printer is offline before writing, the thread stops with
                // ErrorBeginCheckedBlock and nothing is sent.
                if (status.offline) {
                    throw new StarIOPortException("A printer is offline.");
                }

                result = Communication.Result.ErrorWritePort;
                mPort.writePort(mCommands, 0, mCommands.length);

                result = Communication.Result.ErrorEndCheckedBlock;
                // Gives endCheckedBlock up to 30000 ms to return the status after printing.
                mPort.setEndCheckedBlockTimeoutMillis(30000);
                status = mPort.endCheckedBlock();
                // The checks run in this order, so with the cover open and the paper empty the
                // message names the cover. Any of these failures reports ErrorEndCheckedBlock even
                // though the bytes were already written.
                if (status.coverOpen) {
                    throw new StarIOPortException("Printer cover is open.");
                } else if (status.receiptPaperEmpty) {
                    throw new StarIOPortException("Receipt paper is empty.");
                } else if (status.offline) {
                    throw new StarIOPortException("A printer is offline.");
                }

                result = Communication.Result.Success;
            } catch (StarIOPortException e) {
                message = e.getMessage();
            } finally {
                // Only a port opened here by name is released; a port handed in stays open.
                if (mPort != null && mPortName != null) {
                    try {
                        StarIOPort.releasePort(mPort);
                    } catch (StarIOPortException e) {
                    }

                    mPort = null;
                }
            }

            // Reached on success and after any caught exception, but not after the early returns
            // above.
            resultSendCallback(result == Communication.Result.Success, result, message, mCallback);
        }
    }

    /**
     * Posts onStatus to the main looper, so callbacks run on the UI thread. With a null callback
     * the outcome is dropped.
     */
    static void resultSendCallback(final boolean success, final Communication.Result result, final String message, final Communication.SendCallback callback) {
        if (callback != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    callback.onStatus(success, result, message);
                }
            });
        }
    }
}
