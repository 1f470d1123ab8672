package com.pelmeria.playlivesync;

public class BasePublishMessage {
    private String type;

    public void setType(String type) {
        this.type = type;
    }
}
