/*
 * Runs a request and reply exchange under the shared lock. The function builds the request bytes
 * and the thread writes them. It then polls readPort, appending each chunk to a growing buffer and
 * offering the whole buffer to the function. Success comes only from the function accepting the
 * reply; if the deadline passes first, result stays ErrorReadPort.
 */
package io.snappy.common.service.print;

import android.content.Context;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

import java.io.ByteArrayOutputStream;

/**
 * Writes the function's commands while holding the caller's lock, without a status check, then
 * reads the printer's reply and hands everything received so far to onReceiveCallback until it
 * accepts the data or the timeout runs out.
 */
class SendFunctionDoNotCheckedThread extends Thread {
    /**
     * Used as the reply wait when a port is handed in, and whenever the given timeout is zero or
     * less.
     */
    private static final int DEFAULT_READ_TIMEOUT = 10000;

    private final Object mLock;
    private Communication.SendCallback mCallback;
    private IStarIoExtFunction mFunction;

    private StarIOPort mPort;

    private String mPortName = null;
    private String mPortSettings;
    /**
     * With a port name this is also the open timeout passed to getPort; in every case it bounds
     * the reply wait.
     */
    private int mTimeout;
    private Context mContext;

    SendFunctionDoNotCheckedThread(Object lock, IStarIoExtFunction function, StarIOPort port, Communication.SendCallback callback) {
        mLock = lock;
        mFunction = function;
        mPort = port;
        mTimeout = DEFAULT_READ_TIMEOUT;
        mCallback = callback;
    }

    SendFunctionDoNotCheckedThread(Object lock, IStarIoExtFunction function, String portName, String portSettings, int timeout, Context context, Communication.SendCallback callback) {
        mLock = lock;
        mFunction = function;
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
                        SendCommandThread.resultSendCallback(false, result, null, mCallback);
                        return;
                    }

                    mPort = StarIOPort.getPort(mPortName, mPortSettings, mTimeout, mContext);
                }

                if (mPort == null) {
                    SendCommandThread.resultSendCallback(false, result, null, mCallback);
                    return;
                }

                result = Communication.Result.ErrorWritePort;
                byte[] commands = mFunction.createCommands();
                mPort.writePort(commands, 0, commands.length);

                result = Communication.Result.ErrorReadPort;
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // The deadline is wall-clock; for example, mTimeout 0 gives now plus 10000 ms. It
                // is checked only between reads, so a slow readPort call is not cut short.
                long deadline = System.currentTimeMillis() + (mTimeout > 0 ? mTimeout : DEFAULT_READ_TIMEOUT);
                while (System.currentTimeMillis() < deadline) {
                    int read = mPort.readPort(buffer, 0, buffer.length);
                    if (read > 0) {
                        received.write(buffer, 0, read);
                        // The function sees every byte read so far, not only the new chunk, so it
                        // can wait for a complete reply. For example, chunks of 3 and then 5 bytes
                        // hand it 3 bytes, then 8.
                        if (mFunction.onReceiveCallback(received.toByteArray())) {
                            result = Communication.Result.Success;
                            break;
                        }
                    } else {
                        // When no data has arrived, the thread waits 50 ms before polling again
                        // instead of spinning.
                        Thread.sleep(50);
                    }
                }
            } catch (StarIOPortException e) {
                message = e.getMessage();
            } catch (InterruptedException e) {
                message = e.getMessage();
            } finally {
                // A port handed to the constructor is left open; only one opened here by name is
                // released.
                if (mPort != null && mPortName != null) {
                    try {
                        StarIOPort.releasePort(mPort);
                    } catch (StarIOPortException e) {
                    }

                    mPort = null;
                }
            }

            // Reports once after finally, whether the loop ended by acceptance, by the deadline or
            // by an exception.
            SendCommandThread.resultSendCallback(result == Communication.Result.Success, result, message, mCallback);
        }
    }
}
