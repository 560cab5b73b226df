package io.snappy.common.sunmi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Talks to the Sunmi built-in printer, which shows up as a bonded Bluetooth device with a fixed
 * address, over an RFCOMM serial port socket that stays open between jobs.
 */
public class BluetoothUtil {
    private static final String TAG = "BluetoothUtil";
    private static final String INNER_PRINTER_ADDRESS = "00:11:22:33:44:55";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static BluetoothSocket socket;
    /**
     * The printer found by the last connectBlueTooth, used to reconnect after a failed write.
     */
    private static BluetoothDevice printerDevice;

    /**
     * Connects to the inner printer unless a connection is already open. Throws when Bluetooth is
     * off, the printer is not bonded or the socket cannot connect.
     */
    public static synchronized boolean connectBlueTooth(Context context) throws IOException {
        if (socket != null && socket.isConnected()) {
            return true;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new IOException("Bluetooth is not available");
        }

        BluetoothDevice printer = null;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (INNER_PRINTER_ADDRESS.equals(device.getAddress())) {
                printer = device;
                break;
            }
        }
        if (printer == null) {
            throw new IOException("Sunmi inner printer not found");
        }

        printerDevice = printer;
        open(printer);
        return true;
    }

    private static void open(BluetoothDevice printer) throws IOException {
        disconnect();
        BluetoothSocket newSocket = printer.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            newSocket.connect();
        } catch (IOException e) {
            newSocket.close();
            throw e;
        }
        socket = newSocket;
    }

    /**
     * Writes to the open connection, reconnecting first to the printer found earlier if the
     * connection was lost. When that fails too, the data is dropped and the error is logged; no
     * further reconnect is tried until the next connectBlueTooth.
     */
    public static synchronized void sendData(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        if (socket == null) {
            if (printerDevice == null) {
                Log.e(TAG, "Sunmi printer not connected");
                return;
            }
            try {
                open(printerDevice);
            } catch (IOException | SecurityException e) {
                Log.e(TAG, "Unable to reconnect to the Sunmi printer", e);
                printerDevice = null;
                return;
            }
        }
        try {
            socket.getOutputStream().write(bytes, 0, bytes.length);
        } catch (IOException e) {
            Log.e(TAG, "Unable to send data to the Sunmi printer", e);
            disconnect();
        }
    }

    private static void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
            socket = null;
        }
    }
}
