package com.pelmeria.playlivesync;

import android.content.Context;

public class LiveSyncSettings {
    private Context context;
    private String instanceId;
    private String sessionId;
    private String publishKey;
    private String subscribeKey;
    private String scheme;
    private boolean isAppetize;
    private boolean isRestarted;
    private boolean skipStartMainActivity;
    private boolean hmr;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getPublishKey() {
        return publishKey;
    }

    public void setPublishKey(String publishKey) {
        this.publishKey = publishKey;
    }

    public String getSubscribeKey() {
        return subscribeKey;
    }

    public void setSubscribeKey(String subscribeKey) {
        this.subscribeKey = subscribeKey;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public boolean isAppetize() {
        return isAppetize;
    }

    public void setIsAppetize(boolean isAppetize) {
        this.isAppetize = isAppetize;
    }

    public boolean isRestarted() {
        return isRestarted;
    }

    public void setIsRestarted(boolean isRestarted) {
        this.isRestarted = isRestarted;
    }

    public boolean isSkipStartMainActivity() {
        return skipStartMainActivity;
    }

    public void setSkipStartMainActivity(boolean skipStartMainActivity) {
        this.skipStartMainActivity = skipStartMainActivity;
    }

    public boolean hmr() {
        return hmr;
    }

    public void setHmr(boolean hmr) {
        this.hmr = hmr;
    }
}
