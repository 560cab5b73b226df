/*
 * Reads the printer's firmware information on a background thread and hands the resulting map to a
 * callback on the main thread. run holds the shared lock for the whole open, read and release
 * sequence. It swallows port exceptions, so a failure shows up only as a null map, and it releases
 * any port it opened before calling back.
 */
package io.snappy.common.service.print;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

import java.util.Map;

class GetFirmwareInformationThread extends Thread {
    private String mPortName;
    private String mPortSettings;
    private int mTimeout;
    private Context mContext;
    private StarIOPort mPort;
    private final Object mLock;
    private Communication.FirmwareInformationCallback mCallback;

    GetFirmwareInformationThread(Object lock, String portName, String portSettings, int timeout, Context context, Communication.FirmwareInformationCallback callback) {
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
            Map<String, String> firmwareInformationMap = null;

            try {
                // The constructor sets mPort to null, so the port is always opened here from
                // mPortName; a null name reports a null map at once.
                if (mPort == null) {
                    if (mPortName == null) {
                        resultSendCallback(firmwareInformationMap, mCallback);
                        return;
                    }

                    mPort = StarIOPort.getPort(mPortName, mPortSettings, mTimeout, mContext);
                }

                if (mPort == null) {
                    resultSendCallback(firmwareInformationMap, mCallback);
                    return;
                }

                firmwareInformationMap = mPort.getFirmwareInformation();
            } catch (StarIOPortException e) {
            } finally {
                if (mPort != null) {
                    // Only a port obtained by name is released, and release errors are ignored so
                    // the callback still runs.
                    if (mPortName != null) {
                        try {
                            StarIOPort.releasePort(mPort);
                        } catch (StarIOPortException e) {
                        }

                        mPort = null;
                    }
                }
            }

            resultSendCallback(firmwareInformationMap, mCallback);
        }
    }

    private static void resultSendCallback(final Map<String, String> firmwareInformationMap, final Communication.FirmwareInformationCallback callback) {
        if (callback != null) {
            // Posting to the main looper runs onFirmwareInformation on the UI thread, after run
            // has let go of the lock; a null callback means nothing is posted.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    callback.onFirmwareInformation(firmwareInformationMap);
                }
            });
        }

    }
}
