package com.pelmeria.playlivesync;

public class LogMessage extends BasePublishMessage {
    private String log;
    private String deviceName;

    public LogMessage() {
        this.setType("log");
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
