package com.pelmeria.playlivesync;

import com.google.gson.annotations.SerializedName;

public class ConnectedMessage extends BasePublishMessage {
    private String platform;
    private String deviceId;
    private String deviceUniqueId;
    private String deviceName;
    private int version;
    private String friendlyVersion;
    private String osVersion;
    @SerializedName("package")
    private String packageJson;
    private String name;

    public ConnectedMessage() {
        this.setType("device connected");
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceUniqueId(String deviceUniqueId) {
        this.deviceUniqueId = deviceUniqueId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setFriendlyVersion(String friendlyVersion) {
        this.friendlyVersion = friendlyVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setPackage(String packageJson) {
        this.packageJson = packageJson;
    }

    public void setName(String name) {
        this.name = name;
    }
}
