/*
 * Holds app and device identification strings in public fields, each given a value by the
 * constructor so a fresh instance has no null fields.
 */
package so.plotline.insights.Models;

public class DeviceInfo {
    public String appVersion;
    public String appVersionCode;
    public String androidVersion;
    public String sdkVersion;
    public String deviceModel;
    public String deviceManufacturer;
    public String platform;

    public DeviceInfo() {
        this.appVersion = "";
        // The version code is kept as a String and starts as "0" rather than empty, unlike the
        // other app fields.
        this.appVersionCode = "0";
        this.androidVersion = "";
        // Only sdkVersion and platform lack setters, so unless the public fields are written
        // directly they keep these constructor values.
        this.sdkVersion = "5.0.1";
        this.deviceModel = "";
        this.deviceManufacturer = "";
        this.platform = "Android";
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getPlatform() {
        return platform;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public String getAppVersionCode() {
        return appVersionCode;
    }

    public void setAppVersionCode(String appVersionCode) {
        this.appVersionCode = appVersionCode;
    }
}
