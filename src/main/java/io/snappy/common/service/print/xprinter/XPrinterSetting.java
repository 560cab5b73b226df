/*
 * Lists paired Bluetooth devices as XPrinter configurations for printer setup, after checking the
 * Bluetooth permissions that Android 12 and later require.
 */
package io.snappy.common.service.print.xprinter;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.snappy.common.activity.setting.PrinterConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class XPrinterSetting {

    /**
     * Returns one configuration for each bonded device; the list is empty when there is no
     * Bluetooth adapter or it is turned off.
     */
    public static List<PrinterConfiguration> find(Activity activity) {
        List<PrinterConfiguration> devices = new ArrayList<>();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // From Android 12, both scan and connect permissions are needed.
        // If either is missing, both are requested with request code 2 and an empty list is
        // returned, so the caller must call again after the grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT}, 2);
        } else {
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                // 发现蓝牙
                bluetoothAdapter.startDiscovery();
                // Discovery is started, but only devices that are already bonded are read here, so
                // unpaired printers found by the scan are not in the result.
                Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                if (bondedDevices.size() > 0) {
                    for (BluetoothDevice d : bondedDevices) {
                        // Each entry has the Bluetooth port type and a null second constructor
                        // argument; only printerMAC is taken from the device.
                        PrinterConfiguration setting = new PrinterConfiguration(PrinterConfiguration.ADAPTOR_TYPE.XPRINTER, null, PrinterConfiguration.PORT_TYPE.BLUETOOTH);
                        setting.printerMAC = d.getAddress();
                        devices.add(setting);
                    }
                }
            }
        }


        return devices;
    }
}
