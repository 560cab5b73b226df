/*
 * PrinterStub: a stand-in for a network receipt or label printer, the device behind raw TCP
 * printing on port 9100 (what the app's XPrinter, Epson ePOS2 stand-in and TSC stand-in send to).
 * It is not a printer: it listens on 127.0.0.1:9100 (system properties printer.address,
 * printer.port), appends every byte it receives to target/printer-stub/received.bin (system
 * property printer.file), where a run or a test can read it, and answers the two status queries
 * the app's printer code sends with "ready": TSC's ESC ! ? (one byte 0) and ESC/POS DLE EOT n
 * (one byte 0x12). Point the app at it by choosing a printer in the printer settings with the
 * address 127.0.0.1.
 *
 * Started once per JVM with the stub server (StubServerListener), so by the tests and by the start
 * command; start() does nothing when the port is already taken. Alone:
 *   java -cp target/test-classes stubserver.PrinterStub
 */
package stubserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class PrinterStub {

    private static ServerSocket server;

    private PrinterStub() {
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    /** Listens once per JVM; a port already taken (another copy or process serves it) is left alone. */
    public static synchronized void start() {
        if (server != null) return;
        int port = Integer.parseInt(System.getProperty("printer.port", "9100"));
        String address = System.getProperty("printer.address", "127.0.0.1");
        try {
            server = new ServerSocket(port, 50, InetAddress.getByName(address));
        } catch (java.net.BindException e) {
            return; // served by another copy of this class (the tests' sandbox) or another process
        } catch (IOException e) {
            System.err.println("[printer stub] " + address + ":" + port + " not free (" + e.getMessage() + "), not started");
            return;
        }
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s), "printer-stub-connection");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "printer-stub");
        accept.setDaemon(true);
        accept.start();
        System.err.println("[printer stub] listening on " + address + ":" + port + ", keeping what it receives in " + file());
    }

    /** Everything received since the last clear(), one char per byte (ISO-8859-1). */
    public static String received() {
        try {
            return file().exists() ? new String(Files.readAllBytes(file().toPath()), StandardCharsets.ISO_8859_1) : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void clear() {
        file().delete();
    }

    private static File file() {
        return new File(System.getProperty("printer.file", "target/printer-stub/received.bin"));
    }

    private static void serve(Socket s) {
        try (Socket socket = s; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            byte[] buf = new byte[8192];
            int prev2 = -1, prev1 = -1;
            int n;
            while ((n = in.read(buf)) != -1) {
                keep(buf, n);
                for (int i = 0; i < n; i++) {
                    int b = buf[i] & 0xff;
                    if (prev2 == 0x1b && prev1 == '!' && b == '?') out.write(0);           // TSC status: ready
                    if (prev2 == 0x10 && prev1 == 0x04 && b >= 1 && b <= 4) out.write(0x12); // ESC/POS status: no error
                    prev2 = prev1;
                    prev1 = b;
                }
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static synchronized void keep(byte[] buf, int n) throws IOException {
        file().getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(file(), true)) {
            f.write(buf, 0, n);
        }
    }
}
