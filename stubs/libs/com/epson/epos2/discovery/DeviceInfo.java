// Stand-in for the Epson ePOS2 SDK (com.epson.epos2), which is not served by any repository;
// written from the app's callers (PrinterSettingActivity).
package com.epson.epos2.discovery;

/**
 * A device found by Discovery. The target is what Printer.connect takes, e.g. "TCP:192.168.1.20".
 */
public class DeviceInfo {
    private final int deviceType;
    private final String target;
    private final String deviceName;
    private final String ipAddress;
    private final String macAddress;

    public DeviceInfo(int deviceType, String target, String deviceName, String ipAddress, String macAddress) {
        this.deviceType = deviceType;
        this.target = target;
        this.deviceName = deviceName;
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getTarget() {
        return target;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
