/*
 * Sends raw bytes under the shared lock, either to a port the caller already opened or to one it
 * opens by name and releases afterwards. result moves to ErrorWritePort before the write, so a
 * StarIOPortException leaves it naming the step that failed, with the exception text as message.
 * Reporting goes through SendCommandThread.resultSendCallback on the main thread.
 */
package io.snappy.common.service.print;

import android.content.Context;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

/**
 * Writes the commands while holding the caller's lock, without checking the printer status
 * before or after.
 */
class SendCommandDoNotCheckConditionThread extends Thread {
    private final Object mLock;
    private Communication.SendCallback mCallback;
    private byte[] mCommands;

    private StarIOPort mPort;

    /**
     * Stays null with the port constructor, and finally uses this to tell a borrowed port from one
     * opened here.
     */
    private String mPortName = null;
    private String mPortSettings;
    private int mTimeout;
    private Context mContext;

    SendCommandDoNotCheckConditionThread(Object lock, byte[] commands, StarIOPort port, Communication.SendCallback callback) {
        mLock = lock;
        mCommands = commands;
        mPort = port;
        mCallback = callback;
    }

    SendCommandDoNotCheckConditionThread(Object lock, byte[] commands, String portName, String portSettings, int timeout, Context context, Communication.SendCallback callback) {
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
                    // With neither a port nor a name there is nothing to open, so it reports
                    // ErrorOpenPort with no message and skips the final report.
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

                // This is set before the write, so an exception here reports ErrorWritePort
                // together with the port's message.
                result = Communication.Result.ErrorWritePort;
                mPort.writePort(mCommands, 0, mCommands.length);

                result = Communication.Result.Success;
            } catch (StarIOPortException e) {
                message = e.getMessage();
            } finally {
                // Only a port opened here by name is released; a port passed to the constructor
                // stays open for the caller.
                if (mPort != null && mPortName != null) {
                    try {
                        StarIOPort.releasePort(mPort);
                    } catch (StarIOPortException e) {
                    }

                    mPort = null;
                }
            }

            // success is true only when writePort returned without throwing.
            SendCommandThread.resultSendCallback(result == Communication.Result.Success, result, message, mCallback);
        }
    }
}
