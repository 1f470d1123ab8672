/*
 * Launch activity that takes sync parameters from the opening URL's query or from values stored
 * earlier, stores them, and starts LiveSyncPlugin with them. Before those values are rewritten it
 * compares the incoming instance id and publish and subscribe keys with the stored ones to flag a
 * new instance or new keys on LiveSyncPlugin. It also asks for storage permission on API level M
 * and later, and reports a connection when opened through its own scheme with any host other than
 * "restart".
 */
package com.pelmeria.playlivesync;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class NativeScriptActivity extends Activity {
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
        }

        // Must run before getParam, which overwrites the stored values with the URL ones and would
        // make every comparison equal.
        boolean isNewInstance = this.isNewInstance();
        LiveSyncPlugin.IsNewPubNub = this.isNewPubNub();
        if (isNewInstance) {
            LiveSyncPlugin.RuntimeInitializationException = null;
            LiveSyncPlugin.IsNewInstance = true;
        }

        // A URL with a session id drops the stored instance id and vice versa, so a value from an
        // older launch is not combined with the new one; a URL carrying both still ends with both,
        // because getParam rewrites them.
        if (this.getParamFromUrl(LiveSyncPlugin.SESSION_ID_KEY) != null) {
            LiveSyncPlugin.removeKey(this, LiveSyncPlugin.INSTANCE_ID_KEY);
        }

        if (this.getParamFromUrl(LiveSyncPlugin.INSTANCE_ID_KEY) != null) {
            LiveSyncPlugin.removeKey(this, LiveSyncPlugin.SESSION_ID_KEY);
        }

        String instanceId = this.getParam(LiveSyncPlugin.INSTANCE_ID_KEY);
        String sessionId = this.getParam(LiveSyncPlugin.SESSION_ID_KEY);
        String pKey = this.getParam(LiveSyncPlugin.P_KEY);
        String sKey = this.getParam(LiveSyncPlugin.S_KEY);
        String hmrParam = this.getParam(LiveSyncPlugin.HMR_KEY);
        // Only a true flag is stored; a later launch without the extra leaves any stored value in
        // place.
        boolean isAppetize = this.getIntent().getBooleanExtra("isAppetize", false);
        if(isAppetize) {
            LiveSyncPlugin.writeKey(this, LiveSyncPlugin.IS_APPETIZE_KEY, "true");
        }
        String appScheme = this.getIntent().getScheme();
        LiveSyncPlugin.writeKey(this, LiveSyncPlugin.APP_SCHEME_KEY, appScheme);

        boolean isRestarted = isRestarted();

        LiveSyncSettings settings = new LiveSyncSettings();
        settings.setContext(this);
        settings.setInstanceId(instanceId);
        settings.setSessionId(sessionId);
        settings.setPublishKey(pKey);
        settings.setSubscribeKey(sKey);
        settings.setIsAppetize(isAppetize);
        settings.setIsRestarted(isRestarted);
        settings.setSkipStartMainActivity(false);
        // HMR is on only when the parameter equals HMR_TRUE_VALUE exactly; a missing value means
        // off.
        settings.setHmr(hmrParam != null && hmrParam.equals(LiveSyncPlugin.HMR_TRUE_VALUE));
        settings.setScheme(appScheme);

        LiveSyncPlugin.start(settings);

        Uri intentUrl = this.getIntent().getData();
        // Opens through the restart URI built by AppUpdater.restartApp do not report a connection.
        if (intentUrl != null && intentUrl.getScheme().equalsIgnoreCase(settings.getScheme()) && !"restart".equalsIgnoreCase(intentUrl.getHost())) {
            LiveSyncPlugin.reportConnectedMessage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE) {
            // Only the first result is checked, since exactly one permission was requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LiveSyncPlugin.saveAndroidIdToFile();
                Log.i("UpdaterTask", "Successfully saved androidId after WRITE_EXTERNAL_STORAGE permission granted.");
            } else {
                Log.i("UpdaterTask", "WRITE_EXTERNAL_STORAGE permission denied.");
            }
        }
    }

    /**
     * The URL value wins over the stored one, and whichever is found is written back, so it
     * survives launches without a URL.
     */
    private String getParam(String name) {
        String value = this.getParamFromUrl(name);

        if (value == null) {
            value = LiveSyncPlugin.readKey(this, name, null);
        }

        if (value != null) {
            LiveSyncPlugin.writeKey(this, name, value);
        }

        return value;
    }

    private String getParamFromUrl(String name) {
        Uri intentUrl = this.getIntent().getData();
        if (intentUrl != null) {
            return intentUrl.getQueryParameter(name);
        }

        return null;
    }

    private boolean isRestarted() {
        Uri intentUrl = this.getIntent().getData();
        if (intentUrl != null) {
            return "restart".equalsIgnoreCase(intentUrl.getHost());
        }

        return false;
    }

    /**
     * True only when both a stored and an incoming id exist and differ; a first launch or a launch
     * without the parameter gives false.
     */
    private boolean isNewInstance() {
        String previousId = LiveSyncPlugin.readKey(this, LiveSyncPlugin.INSTANCE_ID_KEY, null);
        String currentId = this.getParamFromUrl(LiveSyncPlugin.INSTANCE_ID_KEY);

        return previousId != null && currentId != null && !previousId.equals(currentId);
    }

    /**
     * Applies the isNewInstance rule to the publish key and then the subscribe key; a change in
     * either is enough.
     */
    private boolean isNewPubNub() {
        String previousId = LiveSyncPlugin.readKey(this, LiveSyncPlugin.P_KEY, null);
        String currentId = this.getParamFromUrl(LiveSyncPlugin.P_KEY);

        if (previousId != null && currentId != null && !previousId.equals(currentId)) {
            return true;
        }

        previousId = LiveSyncPlugin.readKey(this, LiveSyncPlugin.S_KEY, null);
        currentId = this.getParamFromUrl(LiveSyncPlugin.S_KEY);

        return (previousId != null && currentId != null && !previousId.equals(currentId));
    }
}
