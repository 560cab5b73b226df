/*
 * Describes a printer reached through the StarIO library by port type, port name, model name and
 * MAC address, and discovers such printers. find checks Bluetooth permissions first, then calls
 * StarIOPort.searchPrinter with the enum's prefix string for each requested interface. It wraps
 * every PortInfo result in a PrinterConfiguration tagged with the MICRONICS adaptor. Instances
 * compare and hash by all four fields, and isRaster returns true only for model names containing
 * TSP143.
 */
package io.snappy.common.service.print.micronics;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;

import io.snappy.common.activity.setting.PrinterConfiguration;
import io.snappy.common.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MicronicsPrinterSetting {
    public static final int LANGUAGE_ENGLISH = 0;

    public static final int LANGUAGE_JAPANESE = 1;

    public static final int LANGUAGE_FRENCH = 2;

    public static final int LANGUAGE_PORTUGUESE = 3;

    public static final int LANGUAGE_SPANISH = 4;

    public static final int LANGUAGE_GERMAN = 5;

    public static final int LANGUAGE_RUSSIAN = 6;

    public static final int LANGUAGE_SIMPLIFIED_CHINESE = 7;

    public static final int LANGUAGE_TRADITIONAL_CHINESE = 8;

    public static final int PAPER_SIZE_TWO_INCH = 384;

    public static final int PAPER_SIZE_THREE_INCH = 576;

    public static final int PAPER_SIZE_FOUR_INCH = 832;

    public static final int PAPER_SIZE_DOT_THREE_INCH = 210;

    public static final int PAPER_SIZE_ESCPOS_THREE_INCH = 512;

    private PORT_TYPE portType;
    private String portName;
    private String modelName;
    private String macAddress;

    /**
     * Stores the values as given with no checks, so any of them may be null.
     */
    public MicronicsPrinterSetting(String portName, PORT_TYPE portType, String modelName, String macAddress) {
        this.portName = portName;
        this.portType = portType;
        this.modelName = modelName;
        this.macAddress = macAddress;
    }

    /**
     * Copies name, model and MAC from a search result; port must be non-null because its getters
     * are called directly.
     */
    public MicronicsPrinterSetting(PortInfo port, PORT_TYPE portType) {
        this.portName = port.getPortName();
        this.modelName = port.getModelName();
        this.macAddress = port.getMacAddress();
        this.portType = portType;
    }

    public PORT_TYPE getPortType() {
        return portType;
    }

    public String getModelName() {
        return modelName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getPortName() {
        return portName;
    }

    /**
     * Returns an empty list, never null, when permissions are missing or nothing is found. A null
     * portType searches Ethernet, Bluetooth and USB in that order and tags each result with its
     * own type; otherwise only the matching search runs. The PrinterConfiguration.PORT_TYPE
     * argument is mapped to this class's PORT_TYPE only to get the prefix string.
     */
    public static List<PrinterConfiguration> find(Activity context, PrinterConfiguration.PORT_TYPE portType){
        List<PrinterConfiguration> printers = new ArrayList();

        // On Android 12 and later, Bluetooth search needs both scan and connect grants. With a null
        // portType this also skips the Ethernet and USB searches. The caller must call again once
        // the user grants the permissions.
        if((portType == PrinterConfiguration.PORT_TYPE.BLUETOOTH || portType == null)
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(context, new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 2);

            return printers;
        }

        try{
            if(portType == null){
                for (PortInfo port : StarIOPort.searchPrinter(MicronicsPrinterSetting.PORT_TYPE.ETHERNET.type, context)) {
                    printers.add(new PrinterConfiguration(PrinterConfiguration.ADAPTOR_TYPE.MICRONICS, port, PrinterConfiguration.PORT_TYPE.ETHERNET));
                }

                for (PortInfo port : StarIOPort.searchPrinter(MicronicsPrinterSetting.PORT_TYPE.BLUETOOTH.type, context)) {
                    printers.add(new PrinterConfiguration(PrinterConfiguration.ADAPTOR_TYPE.MICRONICS, port, PrinterConfiguration.PORT_TYPE.BLUETOOTH));
                }

                for (PortInfo port : StarIOPort.searchPrinter(MicronicsPrinterSetting.PORT_TYPE.USB.type, context)) {
                    printers.add(new PrinterConfiguration(PrinterConfiguration.ADAPTOR_TYPE.MICRONICS, port, PrinterConfiguration.PORT_TYPE.USB));
                }
            }else {
                // Stays null for any portType value without a case below, which the null check
                // then turns into an empty result.
                List<PortInfo> printerList = null;
                switch (portType) {
                    case ETHERNET:
                        printerList = StarIOPort.searchPrinter(MicronicsPrinterSetting.PORT_TYPE.ETHERNET.type, context);
                        break;
                    case BLUETOOTH:
                        printerList = StarIOPort.searchPrinter(MicronicsPrinterSetting.PORT_TYPE.BLUETOOTH.type, context);
                        break;
                    case USB:
                        printerList = StarIOPort.searchPrinter(MicronicsPrinterSetting.PORT_TYPE.USB.type, context);
                        break;
                }

                if (printerList != null) {
                    for (PortInfo port : printerList) {
                        // Results are tagged with the caller's portType, which here always matches
                        // the interface that was searched.
                        printers.add(new PrinterConfiguration(PrinterConfiguration.ADAPTOR_TYPE.MICRONICS, port, portType));
                    }
                }
            }
        }catch (Exception ex){

        }

        // If a search throws, the exception is dropped and the printers gathered before it are
        // returned. For example, in the null-portType path the Ethernet results survive a failing
        // Bluetooth search.
        return printers;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof MicronicsPrinterSetting)){
            return false;
        }

        MicronicsPrinterSetting other = (MicronicsPrinterSetting)o;

        // Enum values compare by identity, and the strings go through Utils.equals. hashCode below
        // uses the same four fields, so equal settings hash alike in sets and maps.
        return other.portType == this.portType
                && Utils.equals(other.modelName, this.modelName)
                && Utils.equals(other.macAddress, this.macAddress)
                && Utils.equals(other.portName, this.portName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(portType, modelName, macAddress, portName);
    }

    public boolean isRaster(){
        // A null model name is never treated as raster.
        return modelName != null && modelName.contains("TSP143");
    }

    public enum PORT_TYPE{
        ETHERNET("TCP:"),
        BLUETOOTH("BT:"),
        USB("USB:");

        /**
         * Prefix passed to StarIOPort.searchPrinter to choose which interface is scanned.
         */
        public String type;

        PORT_TYPE(String type) {
            this.type = type;
        }
    }
}
