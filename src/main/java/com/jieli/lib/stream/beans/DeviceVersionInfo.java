package com.jieli.lib.stream.beans;

/**
 * 设备版本信息: what the device's version file (vermatch.txt) says about the firmware and the app
 * versions it works with.
 */
public class DeviceVersionInfo {
    private String productType;
    private String firmwareVersion;
    private String[] appTypes;
    private String[] androidVersions;

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setAppTypes(String[] appTypes) {
        this.appTypes = appTypes;
    }

    public void setAndroidVersions(String[] androidVersions) {
        this.androidVersions = androidVersions;
    }
}
