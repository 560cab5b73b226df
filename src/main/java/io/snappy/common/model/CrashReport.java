/*
 * Collects crash details (app name and version, device model, OS type and version, stack trace,
 * store and user IDs) in one object. newBuilder returns a fresh empty instance and each setter
 * returns that same object, so callers chain setters to fill it and read values back through the
 * getters.
 */
package io.snappy.common.model;

public class CrashReport {

    private String appName;
    private String appVersion;
    private String deviceModel;
    private String osType;
    private String osVersion;
    private String stackTrace;

    private String storeId;
    private String userId;

    /**
     * There is no separate builder type: the returned CrashReport is the object being filled, with
     * every field null until set.
     */
    public static CrashReport newBuilder() {
        return new CrashReport();
    }

    public String getOsType() {
        return osType;
    }

    /**
     * Like the other setters, returns this so calls chain, e.g.
     * newBuilder().setOsType(a).setOsVersion(b).
     */
    public CrashReport setOsType(String osType) {
        this.osType = osType;
        return this;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public CrashReport setOsVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public CrashReport setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public CrashReport setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
        return this;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public CrashReport setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
        return this;
    }

    public String getAppName() {
        return appName;
    }

    public CrashReport setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public CrashReport setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getStoreId() {
        return storeId;
    }

    public CrashReport setStoreId(String storeId) {
        this.storeId = storeId;
        return this;
    }

}
