/*
 * Each binder method wraps its port work in a PortTask and hands it to run, which queues it on the
 * executor and posts success or failure to the caller's UIExecute. The connect methods close the
 * current port first and store the new socket only once its output stream is obtained. connection
 * and outputStream are the shared state: writeDataByYouself writes through outputStream, while
 * disconnectCurrentPort and closeConnection clear both fields.
 */
package io.snappy.common.service.print.xprinter;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bound service holding one printer connection, over TCP or Bluetooth RFCOMM. All port work runs
 * on one background thread, so calls made in a row (connect, write, disconnect) run in that order.
 */
public class PosPrinterService extends Service {
    /**
     * The standard Serial Port Profile UUID, which opens an RFCOMM serial channel to the printer.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Milliseconds, applied to the TCP connect only; the Bluetooth connect has no timeout here.
     */
    private static final int CONNECT_TIMEOUT = 5000;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MyBinder binder = new MyBinder();

    /**
     * The open socket (Socket or BluetoothSocket) and its stream; both are only touched on the
     * executor thread.
     */
    private Closeable connection;
    private OutputStream outputStream;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Queued rather than called directly, so the close runs after any pending task and on the
        // thread that owns the fields; shutdown still lets queued tasks finish.
        executor.execute(this::closeConnection);
        executor.shutdown();
        super.onDestroy();
    }

    private class MyBinder extends Binder implements IMyBinder {

        @Override
        public void connectNetPort(String ip, int port, UIExecute execute) {
            run(execute, () -> {
                // Closing first means a failed connect leaves no port open at all, rather than the
                // previous one.
                closeConnection();
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
                    outputStream = socket.getOutputStream();
                } catch (IOException e) {
                    // Closes the half-opened socket and rethrows, so run reports onFailed and
                    // connection stays null.
                    socket.close();
                    throw e;
                }
                // Set only after the stream is obtained, so connection and outputStream are always
                // set together.
                connection = socket;
            });
        }

        @Override
        public void connectBtPort(String mac, UIExecute execute) {
            run(execute, () -> {
                closeConnection();
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null || !adapter.isEnabled()) {
                    throw new IOException("Bluetooth is not available");
                }
                BluetoothDevice device = adapter.getRemoteDevice(mac);
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // A running discovery slows the connection down
                adapter.cancelDiscovery();
                try {
                    socket.connect();
                    outputStream = socket.getOutputStream();
                } catch (IOException e) {
                    // Same as the TCP path: close on failure and rethrow.
                    socket.close();
                    throw e;
                }
                connection = socket;
            });
        }

        @Override
        public void disconnectCurrentPort(UIExecute execute) {
            run(execute, () -> {
                if (connection != null) {
                    Closeable open = connection;
                    // The fields are cleared before close, so even if close throws (reported as a
                    // failure) the service treats the port as closed.
                    connection = null;
                    outputStream = null;
                    open.close();
                }
            });
        }

        @Override
        public void writeDataByYouself(UIExecute execute, ProcessData processData) {
            run(execute, () -> {
                if (outputStream == null) {
                    throw new IOException("No printer connected");
                }
                // Called here on the I/O thread, so an exception from processData also counts as a
                // failure. A null list or a null buffer is skipped, and the stream is still
                // flushed.
                List<byte[]> data = processData.processDataBeforeSend();
                if (data != null) {
                    for (byte[] bytes : data) {
                        if (bytes != null) {
                            // If a write fails partway through, the earlier buffers have already
                            // gone to the printer.
                            outputStream.write(bytes);
                        }
                    }
                }
                outputStream.flush();
            });
        }
    }

    private interface PortTask {
        void run() throws Exception;
    }

    /**
     * Runs the task on the I/O thread and reports its outcome on the main thread. Any exception,
     * including a missing Bluetooth permission, counts as a failure.
     */
    private void run(UIExecute execute, PortTask task) {
        executor.execute(() -> {
            boolean success;
            try {
                task.run();
                success = true;
            } catch (Exception e) {
                success = false;
            }
            // With a null callback the task still runs and its outcome is dropped.
            if (execute != null) {
                final boolean result = success;
                mainHandler.post(() -> {
                    if (result) {
                        execute.onSuccess();
                    } else {
                        execute.onFailed();
                    }
                });
            }
        });
    }

    private void closeConnection() {
        if (connection != null) {
            try {
                // An error on close is ignored, because the fields are cleared regardless.
                connection.close();
            } catch (IOException e) {
            }
        }
        connection = null;
        outputStream = null;
    }
}
