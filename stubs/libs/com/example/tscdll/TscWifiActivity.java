// Stand-in for the TSC label printer library (com.example.tscdll, TSCSDK), which is not served by
// any repository; written from the app's callers (TscPrinterAdapter, PrinterSettingActivity).
package com.example.tscdll;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Sends TSPL commands to a TSC printer over TCP. The socket work runs on one background thread
 * in call order, so the methods can be called from the main thread; openport and status wait for
 * their result, the writes are queued.
 */
public class TscWifiActivity {
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int STATUS_TIMEOUT = 2000;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Socket socket;

    /**
     * Returns "1" when connected, "-1" otherwise.
     */
    public String openport(String ip, int port) {
        return await(() -> {
            Socket newSocket = new Socket();
            try {
                newSocket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
            } catch (IOException | RuntimeException e) {
                newSocket.close();
                return "-1";
            }
            socket = newSocket;
            return "1";
        }, CONNECT_TIMEOUT + 1000);
    }

    public void sendcommand(String command) {
        // What is printed is kept in the log too, readable without a printer
        Log.i("TscWifiActivity", command);
        final byte[] bytes = command.getBytes(Charset.forName("UTF-8"));
        queue(() -> {
            if (socket != null) {
                socket.getOutputStream().write(bytes);
            }
            return null;
        });
    }

    public void clearbuffer() {
        sendcommand("CLS\r\n");
    }

    public void printlabel(int sets, int copies) {
        sendcommand("PRINT " + sets + "," + copies + "\r\n");
    }

    /**
     * Sends ESC ! ? and returns the status byte as a number ("0" is ready), or "-1" when not
     * connected or the printer does not answer.
     */
    public String status() {
        return await(() -> {
            if (socket == null) {
                return "-1";
            }
            socket.getOutputStream().write(new byte[]{0x1b, '!', '?'});
            socket.setSoTimeout(STATUS_TIMEOUT);
            InputStream in = socket.getInputStream();
            int status = in.read();
            return status < 0 ? "-1" : Integer.toString(status);
        }, STATUS_TIMEOUT + 1000);
    }

    public void closeport() {
        closeport(0);
    }

    /**
     * Closes the port once the queued commands are written and delay ms more have passed, so the
     * printer can take the data in.
     */
    public void closeport(int delay) {
        queue(() -> {
            if (delay > 0) {
                Thread.sleep(delay);
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
            return null;
        });
        executor.shutdown();
    }

    private void queue(Callable<Object> task) {
        if (executor.isShutdown()) {
            return;
        }
        executor.submit(() -> {
            try {
                return task.call();
            } catch (Exception e) {
                return null;
            }
        });
    }

    private String await(Callable<String> task, long timeout) {
        if (executor.isShutdown()) {
            return "-1";
        }
        try {
            return executor.submit(task).get(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return "-1";
        }
    }
}
