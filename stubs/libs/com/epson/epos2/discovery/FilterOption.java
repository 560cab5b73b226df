// Stand-in for the Epson ePOS2 SDK (com.epson.epos2), which is not served by any repository;
// written from the app's callers (PrinterSettingActivity).
package com.epson.epos2.discovery;

/**
 * Which devices a Discovery should report.
 */
public class FilterOption {
    private int deviceType;
    private int epsonFilter;

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setEpsonFilter(int epsonFilter) {
        this.epsonFilter = epsonFilter;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getEpsonFilter() {
        return epsonFilter;
    }
}
