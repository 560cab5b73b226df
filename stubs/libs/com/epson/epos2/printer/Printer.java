// Stand-in for the Epson ePOS2 SDK (com.epson.epos2), which is not served by any repository;
// written from the app's callers (EpsonPrinterAdapter).
package com.epson.epos2.printer;

import android.content.Context;
import android.util.Log;

import com.epson.epos2.Epos2CallbackCode;
import com.epson.epos2.Epos2Exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * The add* calls append ESC/POS commands to a buffer; connect opens a raw TCP connection
 * ("TCP:host" or "TCP:host:port", port 9100 by default) and sendData writes the buffer on a
 * background thread, then tells the ReceiveListener how it went.
 */
public class Printer {
    public static final int FALSE = 0;
    public static final int TRUE = 1;
    public static final int PARAM_UNSPECIFIED = -1;
    public static final int PARAM_DEFAULT = -2;

    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    private static final int DEFAULT_PORT = 9100;
    private static final int DEFAULT_TIMEOUT = 15000;
    private static final byte ESC = 0x1b;
    private static final byte GS = 0x1d;
    private static final byte FS = 0x1c;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private Charset charset = Charset.forName("UTF-8");
    private ReceiveListener receiveListener;
    private Socket socket;

    public Printer(int series, int lang, Context context) throws Epos2Exception {
        if (series < 0) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        this.receiveListener = listener;
    }

    /**
     * Text language: 1 Japanese, 2 simplified Chinese, 3 traditional Chinese, 4 Korean, 7 any
     * language through UTF-8; anything else uses code page 1252.
     */
    public synchronized void addTextLang(int lang) throws Epos2Exception {
        switch (lang) {
            case 1:
                charset = Charset.forName("Shift_JIS");
                add(FS, '&');
                break;
            case 2:
                charset = Charset.forName("GB18030");
                add(FS, '&');
                break;
            case 3:
                charset = Charset.forName("Big5");
                add(FS, '&');
                break;
            case 4:
                charset = Charset.forName("EUC-KR");
                add(FS, '&');
                break;
            case 7:
                // FS ( C: select UTF-8 as the character encoding
                charset = Charset.forName("UTF-8");
                add(FS, '(', 'C', 2, 0, '0', 2);
                break;
            default:
                charset = Charset.forName("windows-1252");
                add(FS, '.', ESC, 't', 16);
                break;
        }
    }

    public synchronized void addTextAlign(int align) throws Epos2Exception {
        if (align == PARAM_DEFAULT) {
            align = ALIGN_LEFT;
        }
        if (align < ALIGN_LEFT || align > ALIGN_RIGHT) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        add(ESC, 'a', align);
    }

    /**
     * Reverse (GS B), underline (ESC -) and emphasis (ESC E); PARAM_UNSPECIFIED leaves a setting as
     * it is and PARAM_DEFAULT turns it off. Only the default color exists here.
     */
    public synchronized void addTextStyle(int reverse, int underline, int emphasis, int color) throws Epos2Exception {
        addStyle(GS, 'B', reverse);
        addStyle(ESC, '-', underline);
        addStyle(ESC, 'E', emphasis);
    }

    /**
     * GS ! with width and height magnification from 1 to 8.
     */
    public synchronized void addTextSize(int width, int height) throws Epos2Exception {
        width = width == PARAM_DEFAULT ? 1 : width;
        height = height == PARAM_DEFAULT ? 1 : height;
        if (width < 1 || width > 8 || height < 1 || height > 8) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        add(GS, '!', ((width - 1) << 4) | (height - 1));
    }

    public synchronized void addText(String data) throws Epos2Exception {
        if (data == null) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        byte[] bytes = data.getBytes(charset);
        buffer.write(bytes, 0, bytes.length);
    }

    /**
     * GS k barcode. Types: 0 UPC-A, 1 UPC-E, 2 EAN13, 3 JAN13, 4 EAN8, 5 JAN8, 6 CODE39, 7 ITF,
     * 8 CODABAR, 9 CODE93, 10 CODE128. HRI position: 0 none, 1 above, 2 below, 3 both. Width is the
     * module width in dots (2 to 6) and height in dots (1 to 255).
     */
    public synchronized void addBarcode(String data, int type, int hri, int font, int width, int height) throws Epos2Exception {
        final int[] functions = {65, 66, 67, 67, 68, 68, 69, 70, 71, 72, 73};
        if (data == null || data.isEmpty() || data.length() > 255 || type < 0 || type >= functions.length) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        hri = hri == PARAM_UNSPECIFIED || hri == PARAM_DEFAULT ? 0 : hri;
        width = width == PARAM_UNSPECIFIED || width == PARAM_DEFAULT ? 3 : width;
        height = height == PARAM_UNSPECIFIED || height == PARAM_DEFAULT ? 162 : height;
        if (hri < 0 || hri > 3 || width < 2 || width > 6 || height < 1 || height > 255) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        byte[] bytes = data.getBytes(Charset.forName("US-ASCII"));
        add(GS, 'H', hri);
        add(GS, 'w', width);
        add(GS, 'h', height);
        add(GS, 'k', functions[type], bytes.length);
        buffer.write(bytes, 0, bytes.length);
    }

    /**
     * ESC d: prints the buffer and feeds lines.
     */
    public synchronized void addFeedLine(int line) throws Epos2Exception {
        if (line < 0 || line > 255) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        add(ESC, 'd', line);
    }

    /**
     * 0 cuts where the paper is, any other type first feeds the printed part past the cutter.
     */
    public synchronized void addCut(int type) throws Epos2Exception {
        if (type == 0) {
            add(GS, 'V', 1);
        } else {
            add(GS, 'V', 66, 0);
        }
    }

    public synchronized void clearCommandBuffer() {
        buffer.reset();
    }

    public void connect(String target, int timeout) throws Epos2Exception {
        if (target == null || !target.startsWith("TCP:")) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        synchronized (this) {
            if (socket != null) {
                throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
            }
        }
        String address = target.substring(4);
        int port = DEFAULT_PORT;
        int colon = address.lastIndexOf(':');
        if (colon > 0 && address.indexOf(':') == colon) {
            try {
                port = Integer.parseInt(address.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }
            address = address.substring(0, colon);
        }
        final String host = address;
        final int hostPort = port;
        final int connectTimeout = timeout > 0 ? timeout : DEFAULT_TIMEOUT;
        final Socket newSocket = new Socket();
        final IOException[] failure = new IOException[1];

        // The connection is made on its own thread, so connect can be called from the main thread
        Thread connector = new Thread(() -> {
            try {
                newSocket.connect(new InetSocketAddress(host, hostPort), connectTimeout);
            } catch (IOException e) {
                failure[0] = e;
            } catch (RuntimeException e) {
                failure[0] = new IOException(e);
            }
        });
        connector.start();
        try {
            connector.join();
        } catch (InterruptedException e) {
            failure[0] = new IOException(e);
        }
        if (failure[0] != null || !newSocket.isConnected()) {
            closeQuietly(newSocket);
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT, failure[0] != null ? failure[0] : new IOException("not connected"));
        }
        synchronized (this) {
            socket = newSocket;
        }
    }

    public void disconnect() throws Epos2Exception {
        Socket open;
        synchronized (this) {
            open = socket;
            socket = null;
        }
        if (open == null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
        closeQuietly(open);
    }

    /**
     * Writes ESC @ and the buffer to the printer on a background thread. The buffer is kept until
     * clearCommandBuffer.
     */
    public void sendData(int timeout) throws Epos2Exception {
        final Socket target;
        final byte[] data;
        synchronized (this) {
            if (socket == null) {
                throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
            }
            target = socket;
            data = buffer.toByteArray();
        }
        // What is printed is kept in the log too, readable without a printer
        Log.i("epos2.Printer", "sendData to " + target.getRemoteSocketAddress() + ":\n" + new String(data, charset));
        new Thread(() -> {
            int code = Epos2CallbackCode.CODE_SUCCESS;
            try {
                OutputStream out = target.getOutputStream();
                out.write(new byte[]{ESC, '@'});
                out.write(data);
                out.flush();
            } catch (IOException e) {
                code = Epos2CallbackCode.CODE_ERR_FAILURE;
            }
            ReceiveListener listener = receiveListener;
            if (listener != null) {
                listener.onPtrReceive(Printer.this, code, new PrinterStatusInfo(code == Epos2CallbackCode.CODE_SUCCESS), null);
            }
        }).start();
    }

    /**
     * What the printer reports now; the stand-in knows only whether the connection is up.
     */
    public synchronized PrinterStatusInfo getStatus() {
        return new PrinterStatusInfo(socket != null && socket.isConnected() && !socket.isClosed());
    }

    private void addStyle(byte prefix, char command, int value) throws Epos2Exception {
        if (value == PARAM_UNSPECIFIED) {
            return;
        }
        if (value == PARAM_DEFAULT) {
            value = FALSE;
        }
        if (value != TRUE && value != FALSE) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        add(prefix, command, value);
    }

    private void add(int... bytes) {
        for (int b : bytes) {
            buffer.write(b);
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
        }
    }
}
