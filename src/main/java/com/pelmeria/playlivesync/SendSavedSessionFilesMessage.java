package com.pelmeria.playlivesync;

public class SendSavedSessionFilesMessage extends BasePublishMessage {
    private String sessionId;
    private String messageId;

    public SendSavedSessionFilesMessage() {
        this.setType("send saved session files");
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}
