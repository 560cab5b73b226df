/*
 * Builds a receipt as a list of ESC/POS-style command byte arrays and sends it to a network or
 * Bluetooth printer through a bound PosPrinterService. print() binds the service and connects the
 * binder either to port 9100 at the configured IP or to the configured MAC. Once connected, it
 * asks the PrintDelegate to append its content through this adapter's printLines, printInColumn,
 * printQRCode and related methods, which wrap and pad text to a 42-column line. The buffer is
 * rebuilt for each write and framed by an initialize command, two feeds and a cut; after the write
 * the port is disconnected and the service unbound. Service connections live in a static map keyed
 * by a random id that each print or status call replaces.
 */
package io.snappy.common.service.print.xprinter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import io.snappy.common.R;
import io.snappy.common.activity.setting.PrinterConfiguration;
import io.snappy.common.service.print.PadResult;
import io.snappy.common.service.print.PrintCallback;
import io.snappy.common.service.print.PrintColumn;
import io.snappy.common.service.print.PrintDelegate;
import io.snappy.common.service.print.SnappyPrintAdapter;
import io.snappy.common.util.GenericCallback;
import io.snappy.common.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class XPrinterAdapter implements SnappyPrintAdapter {
    /**
     * Binder saved by print() and used by onPrinterConnectSuccess to write and disconnect;
     * getPrinterStatus uses its own local binder instead.
     */
    private IMyBinder binder;
    /**
     * Set by print() and read later in the service-connection callbacks, so these fields always
     * refer to the most recent job.
     */
    private PrintDelegate printInfo = null;
    private PrintCallback printCallback = null;

    /**
     * Command buffer filled by the print methods; onPrinterConnectSuccess replaces it with a new
     * list before the delegate appends, so anything added outside that step is not sent.
     */
    private List<byte[]> list = new ArrayList<>();

    /**
     * Set by the constructor and replaced by print() and getPrinterStatus(); unbindConnection and
     * getName use whichever context is current.
     */
    Context context;
    PrinterConfiguration setting;

    /**
     * Characters per line at normal size; both wrapping and column padding fit text to this width.
     */
    private static final int COLUMN_COUNT = 42;
    private static final String DOT_LINE = "------------------------------------------";

    /**
     * Raw TCP port used for every network connection, for printing and for status checks.
     */
    private static final int PRINTER_PORT = 9100;
    /**
     * Key of the connection bound by the latest print or status call; unbindConnection only looks
     * up and removes this entry.
     */
    private String uuid;

    /**
     * Static, so it is shared by all adapter instances; it holds each bound ServiceConnection
     * until unbindConnection removes it.
     */
    private static HashMap<String,ServiceConnection> connectionMap = new HashMap<>();

    public XPrinterAdapter(Context context,
                           PrinterConfiguration setting) {
        this.context = context;
        this.setting = setting;
    }

    @Override
    public void getPrinterModelName(Context context, GenericCallback<String, String> callback) {
        callback.onSuccess(setting.printerModel);
    }

    @Override
    public void printLines(int textSize, TEXT_SIZE size, boolean bold, ALIGNMENT alignment, String printContent) {
        printLines(textSize, size, bold, alignment, printContent, false);
    }

    @Override
    public void pageEnd() {

    }

    @Override
    public void getPrinterStatus(Context context, PrintCallback callback) {
        // Connects as print() does and writes nothing: a printer that takes the connection is ready.
        this.context = context;
        // A new key for each call; unbindConnection later finds this connection through the uuid
        // field.
        uuid = UUID.randomUUID().toString().replace("-", "");
        ServiceConnection statusConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                IMyBinder statusBinder = (IMyBinder) iBinder;
                UIExecute answer = new UIExecute() {
                    @Override
                    public void onSuccess() {
                        // Drops the port right away with no callback, then unbinds before
                        // reporting success.
                        statusBinder.disconnectCurrentPort(null);
                        unbindConnection();
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailed() {
                        unbindConnection();
                        callback.onError("Unable to connect to printer");
                    }
                };
                // A null binder counts as failure. Bluetooth connects by MAC, and every other port
                // type connects over the network to port 9100; unlike print(), an empty IP or MAC
                // is not checked here and is passed to the connect call as is.
                if (statusBinder == null) answer.onFailed();
                else if (setting.printerPortType == PrinterConfiguration.PORT_TYPE.BLUETOOTH) statusBinder.connectBtPort(setting.printerMAC, answer);
                else statusBinder.connectNetPort(setting.printerIP, PRINTER_PORT, answer);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                unbindConnection();
            }
        };
        // Stored before bindService so that the callbacks can find and unbind it through uuid.
        connectionMap.put(uuid, statusConnection);
        context.bindService(new Intent(context, PosPrinterService.class), statusConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Break characters for explode: a space becomes its own token, while a hyphen stays on the
     * word before it.
     */
    private static final char[] splitChars = {' ', '-'};

    @Override
    public void printLines(int textSize, TEXT_SIZE size, boolean bold, ALIGNMENT alignment, String printContent, boolean red) {
        // Every call re-sends bold, size and alignment, so each line carries its own style
        // whatever came before.
        if (bold)
            list.add(DataForSendToPrinterPos80.selectOrCancelBoldModel(1));
        else
            list.add(DataForSendToPrinterPos80.selectOrCancelBoldModel(0));

        // Only LARGEST selects size 1; every other size, LARGE included, uses 0.
        if (size == TEXT_SIZE.LARGEST) {
            list.add(DataForSendToPrinterPos80.selectCharacterSize(1));
        } else {
            list.add(DataForSendToPrinterPos80.selectCharacterSize(0));
        }

        // LEFT, CENTER and RIGHT map to 0, 1 and 2; any other value adds no alignment command,
        // leaving the previous one in force.
        switch (alignment) {
            case LEFT:
                list.add(DataForSendToPrinterPos80.selectAlignment(0));
                break;
            case RIGHT:
                list.add(DataForSendToPrinterPos80.selectAlignment(2));
                break;
            case CENTER:
                list.add(DataForSendToPrinterPos80.selectAlignment(1));
                break;
        }

        // Longer text is split: the first line is sent with a feed, and the rest goes through a
        // recursive call until a piece fits. Example: the 49-character "Bold Text Bold Text Bold
        // Text Bold Text Bold Text" breaks after 40 characters ("Bold Text " four times), and
        // "Bold Text" goes on the next line.
        if (printContent.length() > COLUMN_COUNT) {
            String toPrint = getWordWrap(printContent, COLUMN_COUNT);
            int skipped = 0;
            while (Character.isWhitespace(printContent.charAt(skipped))) skipped++;
            // When getWordWrap cut a long word and appended '-', the line no longer matches the
            // source, so one character fewer is consumed: a 50-letter word gives 41 letters plus
            // '-', and the remaining 9 letters go on the next line.
            int consumed = printContent.startsWith(toPrint, skipped) ? toPrint.length() : toPrint.length() - 1;
            byte[] bs = strToBytes(toPrint);
            list.add(bs);
            list.add(DataForSendToPrinterPos80.printAndFeedLine());
            printLines(textSize, size, bold, alignment, printContent.substring(skipped + consumed), red);
        } else {
            byte[] bs = strToBytes(printContent);
            list.add(bs);
            list.add(DataForSendToPrinterPos80.printAndFeedLine());
        }
    }

    /**
     * Encodes the text as GBK, where ASCII takes one byte and Chinese characters two; the padding
     * code compares this byte count with the char count to detect wide text. Returns null if an
     * encoding is unavailable.
     */
    private byte[] strToBytes(String str) {
        byte[] returnByte = null;
        try {
            byte[] b = str.getBytes("UTF-8");
            String decode = new String(b, "UTF-8");
            returnByte = decode.getBytes("gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return returnByte;
    }

    /**
     * Returns the longest run of whole tokens from explode that fits in length characters,
     * trailing space included. A first token longer than the line is cut to length - 1 characters
     * plus '-'.
     */
    private String getWordWrap(String input, int length) {
        String[] tokens = explode(input);
        StringBuilder builder = new StringBuilder();
        int lineLength = 0;
        for (String token : tokens) {
            if (token.length() + lineLength > length) {
                if (lineLength > 0)
                    return builder.toString();
                if (token.length() > length)
                    return builder.append(token.substring(0, length - 1)).append("-").toString();
            }
            builder.append(token);
            lineLength += token.length();
        }
        return builder.toString();
    }

    /**
     * Earlier of two indexOf results, with -1 meaning not found; the result is -1 only when both
     * are -1.
     */
    private int chooseIndex(int a, int b) {
        if (a == -1) return b;
        if (b == -1) return a;
        return Math.min(a, b);
    }

    // Splits the input into tokens: words keep a trailing '-', whitespace becomes its own token
    private String[] explode(String input) {
        List<String> pieces = new ArrayList<>();
        int lastIndex = 0;
        while (Character.isWhitespace(input.charAt(lastIndex))) lastIndex++;
        while (true) {
            int index = chooseIndex(input.indexOf(splitChars[0], lastIndex), input.indexOf(splitChars[1], lastIndex));
            if (index == -1) {
                // The tail after the last break becomes the final token; it is empty when the
                // input ends in a break character.
                pieces.add(input.substring(lastIndex));
                return pieces.toArray(new String[0]);
            }
            // Two break characters in a row make the second one a one-character token of its own:
            // "a  b" gives "a", " ", " ", "b".
            if (index == lastIndex)
                pieces.add(input.substring(lastIndex, lastIndex + 1));
            else {
                String word = input.substring(lastIndex, index);
                char splitChar = input.substring(index).charAt(0);
                if (Character.isWhitespace(splitChar)) {
                    pieces.add(word);
                    pieces.add("" + splitChar);
                } else {
                    pieces.add(word + splitChar);
                }
            }
            lastIndex = index + 1;
        }
    }

    /**
     * One, two or three columns are supported; any other count prints nothing. Every line takes
     * its size, boldness, alignment and red flag from the first column, and any part of the first
     * column's text that did not fit is printed on a following line in the same style.
     */
    @Override
    public void printInColumn(PrintColumn... printColumns) {
        if (printColumns.length == 1) {
            PrintColumn col1 = printColumns[0];
            printLines(col1.textSize, col1.altTextSize, col1.bold, col1.alignment, col1.s, col1.red);
        } else if (printColumns.length == 2) {
            PrintColumn col1 = printColumns[0];
            PrintColumn col2 = printColumns[1];
            PadResult padded = padLine(col1.s, col2.s);
            printLines(col1.textSize, col1.altTextSize, col1.bold, col1.alignment, padded.s, col1.red);
            if (padded.s1Remaining != null) {
                printLines(col1.textSize, col1.altTextSize, col1.bold, col1.alignment, padded.s1Remaining, col1.red);
            }
        } else if (printColumns.length == 3) {
            PrintColumn col1 = printColumns[0];
            PrintColumn col2 = printColumns[1];
            PrintColumn col3 = printColumns[2];
            // Columns two and three get 5 and 9 characters, which leaves 28 for the first.
            PadResult padded = padLine(col1.s, col2.s, col3.s, 5 , 9);
            printLines(col1.textSize, col1.altTextSize, col1.bold, col1.alignment, padded.s, col1.red);
            if (padded.s1Remaining != null) {
                printLines(col1.textSize, col1.altTextSize, col1.bold, col1.alignment, padded.s1Remaining, col1.red);
            }
        }
    }

    /**
     * Puts s1 at the left and s2 at the right of a 42-column line; a null string counts as empty.
     * A string containing any multi-byte character counts two columns per char. Example: "Coffee"
     * and "3.50" measure 10, so 32 spaces go between them. If the total exceeds 42,
     * Utils.breakStringInto cuts s1 to the width left after s2, the rest goes to s1Remaining, and
     * a single space separates the two parts.
     */
    protected PadResult padLine(String s1, String s2) {
        PadResult padResult = new PadResult();
        if (s1 == null) s1 = "";
        if (s2 == null) s2 = "";
        boolean if1utf16 = strToBytes(s1).length != s1.length();
        boolean if2utf16 = strToBytes(s2).length != s2.length();
        int l = s1.length() * (if1utf16 ? 2 : 1) + s2.length() * (if2utf16 ? 2 : 1);
        if (l > COLUMN_COUNT) {
            String trimmed = Utils.breakStringInto(s1, if1utf16, COLUMN_COUNT - (s2.length() * (if2utf16 ? 2 : 1)));
            padResult.s1Remaining = s1.substring(trimmed.length());
            padResult.s = trimmed + " " + s2;
        } else {
            padResult.s = s1 + Utils.repeat(" ", COLUMN_COUNT - l) + s2;
        }

        return padResult;
    }

    /**
     * Lays out three columns by GBK byte width. s1 is left-aligned in the first section, while s2
     * and s3 are each right-aligned in theirs, because s1's padding is placed with s2's before s2.
     * With widths 28, 5 and 9, "Burger", "2" and "12.00" give 26 spaces before "2" and 4 before
     * "12.00", 42 in all.
     */
    protected PadResult padLine(String s1, String s2, String s3, int section2Width, int section3Width) {
        PadResult padResult = new PadResult();
        int section1Width = COLUMN_COUNT - section2Width - section3Width;
        if (s1 == null) s1 = "";
        if (s2 == null) s2 = "";
        if (s3 == null) s3 = "";

        byte[] s1b = strToBytes(s1);
        byte[] s2b = strToBytes(s2);
        byte[] s3b = strToBytes(s3);
        boolean if1utf16 = s1b.length != s1.length();
        boolean if2utf16 = s2b.length != s2.length();
        boolean if3utf16 = s3b.length != s3.length();
        int s1l = s1b.length, s2l = s2b.length, s3l = s3b.length;
        int s1p, s2p, s3p;
        s1p = section1Width - s1l;
        s2p = section2Width - s2l;
        s3p = section3Width - s3l;
        // Overflow of s1 is kept in s1Remaining, and its padding is recomputed from the cut text.
        if (s1l > section1Width) {
            String trimmed = Utils.breakStringInto(s1, if1utf16, section1Width);
            padResult.s1Remaining = s1.substring(trimmed.length());
            s1p = section1Width - strToBytes(trimmed).length;
            s1 = trimmed;
        }
        // s2 and s3 are cut to their sections, and the part cut off is not carried to another
        // line.
        if (s2l > section2Width) {
            s2 = Utils.breakStringInto(s2, if2utf16, section2Width);
            s2b = strToBytes(s2);
            s2l = s2b.length;
            s2p = section2Width - s2l;
        }
        if (s3l >section3Width) {
            s3 = Utils.breakStringInto(s3, if3utf16, section3Width);
            s3b = strToBytes(s3);
            s3l = s3b.length;
            s3p = section3Width - s3l;
        }

        padResult.s = s1 + Utils.repeat(" ", s1p + s2p) + s2 + Utils.repeat(" ", s3p) + s3;
        return padResult;
    }

    @Override
    public void printQRCode(String content) {
        // Centres the code and feeds a line after it; the next printLines call sets its own
        // alignment again.
        list.add(DataForSendToPrinterPos80.selectAlignment(1));
        list.add(DataForSendToPrinterPos80.printQRcode(6, 48, content));
        list.add(DataForSendToPrinterPos80.printAndFeedLine());
    }

    @Override
    public void printTestPage() {
        // Prints the configured model and IP, then samples of the size, alignment and bold
        // options. The last string wraps right after "Bo", because up to there it is exactly 42
        // characters, and " ld Text" follows on the next line.
        String text = "Model Name : " + setting.printerModel + "\n";
        text += "IP Address : " + setting.printerIP + "\n";
        printLines(13, TEXT_SIZE.NORMAL, false, ALIGNMENT.LEFT, text);

        printLines(24, TEXT_SIZE.LARGE, false, ALIGNMENT.LEFT, "Normal Text");
        printLines(13, TEXT_SIZE.LARGEST, false, ALIGNMENT.CENTER, "Largest Text", true);
        printLines(13, TEXT_SIZE.NORMAL, true, ALIGNMENT.RIGHT, "Bold Text");
        printLines(13, TEXT_SIZE.NORMAL, true, ALIGNMENT.RIGHT, "Bold Text Bold Text Bold Text Bold Text Bold Text");
        printLines(13, TEXT_SIZE.NORMAL, true, ALIGNMENT.RIGHT,"Bold Text Bold Text Bold Text Bold Text Bo ld Text");
    }

    @Override
    public void print(Context context, PrintDelegate toPrint, PrintCallback callback) {
        // Binding is asynchronous: the job and callback are kept in fields, and the connection
        // work runs in onServiceConnected. A missing job, callback or binder, an empty address or
        // an unknown port type each ends in an unbind, plus onError when a callback exists.
        this.context = context;
        printInfo = toPrint;
        printCallback = callback;
        uuid = UUID.randomUUID().toString().replace("-", "");

        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                if (printInfo != null && printCallback != null && iBinder != null) {
                    binder = (IMyBinder) iBinder;
                    Log.e("binder", "connected");

                    // Ethernet needs a non-empty IP and Bluetooth a non-empty MAC; a successful
                    // connect on either path moves on to writing.
                    if (setting.printerPortType == PrinterConfiguration.PORT_TYPE.ETHERNET) {
                        String ip = setting.printerIP;
                        if (TextUtils.isEmpty(ip)) {
                            unbindConnection();
                            printCallback.onError("Unable to connect to printer");
                            return;
                        }
                        binder.connectNetPort(ip, PRINTER_PORT, new UIExecute() {
                            @Override
                            public void onSuccess() {
                                onPrinterConnectSuccess(printInfo, printCallback);
                            }

                            @Override
                            public void onFailed() {
                                unbindConnection();
                                printCallback.onError("Unable to connect to printer");
                            }
                        });
                    } else  if (setting.printerPortType == PrinterConfiguration.PORT_TYPE.BLUETOOTH) {
                        String mac = setting.printerMAC;
                        if (TextUtils.isEmpty(mac)) {
                            unbindConnection();
                            printCallback.onError("Unable to connect to printer");
                            return;
                        }
                        binder.connectBtPort(mac, new UIExecute() {
                            @Override
                            public void onSuccess() {
                                onPrinterConnectSuccess(printInfo, printCallback);
                            }

                            @Override
                            public void onFailed() {
                                unbindConnection();
                                printCallback.onError("Unable to connect to printer");
                            }
                        });
                    } else {
                        unbindConnection();
                        printCallback.onError("Unable to connect to printer");
                    }
                } else {
                    // Without a callback, the failure is only logged and the service unbound.
                    if (printCallback != null) {
                        Log.e("disbinder", "did not connect to binder");
                        printCallback.onError("Unable to connect to printer");
                        unbindConnection();
                    } else {
                        Log.e("disbinder", "did not connect to binder");
                        unbindConnection();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // The service went away: only the binding is released, and no callback is made.
                Log.e("disbinder", "disconnected");
                unbindConnection();
            }
        };

        connectionMap.put(uuid, serviceConnection);
        context.bindService(new Intent(context, PosPrinterService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Writes the job, then disconnects the port. A failed disconnect still reports onSuccess; only
     * a failed write reports an error.
     */
    private void onPrinterConnectSuccess(PrintDelegate printInfo, PrintCallback callback) {
        binder.writeDataByYouself(new UIExecute() {
                                      @Override
                                      public void onSuccess() {
                                          binder.disconnectCurrentPort(new UIExecute() {
                                              @Override
                                              public void onSuccess() {
                                                  unbindConnection();
                                                  callback.onSuccess();
                                              }

                                              @Override
                                              public void onFailed() {
                                                  unbindConnection();
                                                  callback.onSuccess();
                                              }
                                          });
                                      }

                                      @Override
                                      public void onFailed() {
                                          unbindConnection();
                                          callback.onError("Error occurred while printing");
                                      }
                                  }, ()-> {
                                               // The buffer is rebuilt here, inside the write, so
                                               // commands added before this point are discarded;
                                               // the delegate fills it by calling back into this
                                               // adapter.
                                               list = new ArrayList<>();
                                               list.add(DataForSendToPrinterPos80.initializePrinter());

                                               printInfo.appendData(context, this);

                                           // Two feeds, then a cut command, close every job.
                                           list.add(DataForSendToPrinterPos80.printAndFeedLine());
                                           list.add(DataForSendToPrinterPos80.printAndFeedLine());
                                           list.add(DataForSendToPrinterPos80.selectCutPagerModerAndCutPager(0x42, 1));

                                           return list;
                                       }
        );

    }

    /**
     * Unbinds the connection stored under the current uuid and removes it, so a second call for
     * the same key does nothing. This keeps paths that unbind twice, such as a failure followed by
     * onServiceDisconnected, from passing an already unbound connection to unbindService, which
     * Android rejects with an exception.
     */
    private void unbindConnection() {
        ServiceConnection serviceConnection = connectionMap.get(uuid);
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            connectionMap.remove(uuid);
        }
    }

    @Override
    public void printLineDivider() {
        printLines(12, TEXT_SIZE.NORMAL, false, ALIGNMENT.CENTER,  getLineDivider());
    }

    @Override
    public boolean isBluetoothDependent() {
        return setting.printerPortType == PrinterConfiguration.PORT_TYPE.BLUETOOTH;
    }

    @Override
    public String getName() {
        return context.getString(R.string.x_printer);
    }

    @Override
    public String getDescription() {
        // Port and IP separated by a space, each left out when null.
        return (setting.printerPort == null ? "" : setting.printerPort + " ") +
                (setting.printerIP == null ? "" : setting.printerIP);
    }

    @Override
    public void printItemQuantity(int qty, String item) {
        // Pads after "X" so items line up for one- and two-digit quantities: 3 gives "3 X  Tea"
        // and 12 gives "12 X Tea", both with the item starting at the sixth character.
        String text = qty + " X" + (qty >= 10 ? " " : "  ") + item;
        printLines(12, TEXT_SIZE.NORMAL, false, ALIGNMENT.LEFT, text);
    }

    @Override
    public void printItemQuantity(int qty, String item, String prefix) {
        // Same layout, with the prefix placed before the quantity.
        String text = prefix + qty + " X" + (qty >= 10 ? " " : "  ") + item;
        printLines(12, TEXT_SIZE.NORMAL, false, ALIGNMENT.LEFT, text);
    }

    @Override
    public String getType() {
        return "XPrinter";
    }

    @Override
    public String getLineDivider() {
        return DOT_LINE;
    }
}
