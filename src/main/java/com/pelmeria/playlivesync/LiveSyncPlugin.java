/*
 * Keeps a running app in sync with remote edits sent over PubNub. start builds or reuses one
 * static PubNub client and subscribes to a channel for this instance or device. Unless the run is
 * a restart, it also publishes a request for the initial set of files. Each incoming message is
 * handled on its own thread behind a single-permit semaphore: handleMessage downloads a payload or
 * reassembles base64 chunks, and processFiles passes the changes to AppUpdater, which restarts or
 * reloads the app. Connected, log and sync-request messages go out on a "b-ch-" channel for the
 * instance id, and a logcat watcher forwards JS log lines there. All state sits in static fields
 * that start assigns, so start must run before any method that reads settings or pubNub.
 */
package com.pelmeria.playlivesync;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;

import com.google.gson.JsonObject;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNLogVerbosity;
import com.pubnub.api.enums.PNReconnectionPolicy;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class LiveSyncPlugin {
    /**
     * Key names for readKey, writeKey and containsKey; those methods prepend KEYS_PREFIX, so
     * "appScheme" is stored as "_play_appScheme" in the private preferences file.
     */
    public static final String APP_SCHEME_KEY = "appScheme";
    public static final String SESSION_ID_KEY = "sessionId";
    public static final String INSTANCE_ID_KEY = "instanceId";
    public static final String P_KEY = "pKey";
    public static final String S_KEY = "sKey";
    public static final String IS_APPETIZE_KEY = "isAppetize";
    public static final String HMR_KEY = "hmr";
    /**
     * HMR counts as on only when the stored string equals "1". handleMessage stores the hmrMode
     * number as "0" or "1" through Integer.toString, so the two sides agree.
     */
    public static final String HMR_TRUE_VALUE = "1";
    /**
     * Read by processFiles: when set, a clean initial sync that needs no restart still schedules a
     * delayed reload.
     */
    public static boolean IsNewInstance = false;
    /**
     * When set, start tears down any existing client and builds a new one instead of reusing the
     * current subscription.
     */
    public static boolean IsNewPubNub = false;
    /**
     * Set by onRuntimeInitializationException. While non-null, start does not launch the main
     * activity and opens the error report activity with the stack trace instead.
     */
    public static Throwable RuntimeInitializationException = null;

    private static final String KEYS_PREFIX = "_play_";
    private static final String SHARED_PREFS_KEY = "prefs.db";

    /**
     * Partial inline payloads, keyed by message id, with one array slot per chunk index. An entry
     * is removed as soon as every slot is filled.
     */
    private static ConcurrentHashMap<String, String[]> files = new ConcurrentHashMap<>();
    private static LiveSyncSettings settings = null;
    private static PubNub pubNub = null;
    /**
     * Prevents a second logcat reader from starting. It is set once the AsyncTask is queued and
     * cleared only when the reader's stream ends.
     */
    private static boolean logWatcherRunning = false;
    /**
     * True from a successful sync-request publish until files or a "large session" message arrive.
     * While it stays true, the 10-second check resends the request.
     */
    private static boolean awaitingInitialSyncFiles = false;
    private static BluetoothAdapter defaultBluetoothAdapter = null;
    /**
     * Set for 2.5 seconds after the first initial-sync payload of a session, so shouldSkipSync
     * drops any repeat payloads that arrive in that window.
     */
    private static boolean skipSyncFlag = false;
    /**
     * One permit with fair ordering, so message handlers run one at a time and waiting threads get
     * the permit first-come, first-served. The permit is released through handleMessage's done
     * callback, not when the handler thread ends.
     */
    private static final Semaphore processingLock = new Semaphore(1, true);

    /**
     * Only records the throwable. start reads it later to choose between launching the app and
     * showing the error report.
     */
    public static void onRuntimeInitializationException(Context context, Throwable e) {
        RuntimeInitializationException = e;
    }

    /**
     * Rebuilds settings from the values persisted in SharedPreferences rather than from memory. It
     * marks the run as restarted, so no initial sync is requested, and as skipping the main
     * activity. Keys that were never written come back null, and hmr is on only for the stored
     * value "1".
     */
    public static void onUnhandledException(Context context, String logMessage) {
        String instanceId = readKey(context, INSTANCE_ID_KEY, null);
        String sessionId = readKey(context, SESSION_ID_KEY, null);
        String pKey = readKey(context, P_KEY, null);
        String sKey = readKey(context, S_KEY, null);
        String hmr = readKey(context, HMR_KEY, null);
        String scheme = readKey(context, APP_SCHEME_KEY, null);
        boolean isAppetize = containsKey(context, IS_APPETIZE_KEY);

        LiveSyncSettings settings = new LiveSyncSettings();
        settings.setContext(context);
        settings.setInstanceId(instanceId);
        settings.setSessionId(sessionId);
        settings.setPublishKey(pKey);
        settings.setSubscribeKey(sKey);
        settings.setIsAppetize(isAppetize);
        settings.setIsRestarted(true);
        settings.setSkipStartMainActivity(true);
        settings.setScheme(scheme);
        settings.setHmr(hmr != null && hmr.equals(HMR_TRUE_VALUE));

        // The order matters: reportLogMessage publishes through the pubNub field and reads the
        // instance id from the static settings, and start is what assigns both.
        start(settings);
        reportLogMessage(logMessage);
    }

    /**
     * Assigns the static settings first, because every helper called below reads them. It then
     * creates the client and listener, or reuses the existing client and only makes sure the
     * current channel is subscribed. Finally it decides whether to request a sync, launch the main
     * activity or show the error report.
     */
    public static void start(LiveSyncSettings settings) {
        LiveSyncPlugin.settings = settings;

        // Runs on every start, but the helper returns early once device.json exists, so the file
        // is written at most once.
        saveAndroidIdToFile();

        String channel = getChannelName();

        // A new client is built when none exists or IsNewPubNub asks for one. Otherwise the
        // existing client and its single listener are kept, which avoids adding a second listener
        // that would handle every message twice.
        if (pubNub == null || IsNewPubNub) {
            // Unsubscribing with a null channel to keep drops every channel of the old client
            // before it is destroyed, so its listener stops receiving.
            if (pubNub != null && IsNewPubNub) {
                unsubscribeAll(null);
                pubNub.destroy();
            }

            // The uuid is persisted, so the device keeps one PubNub identity across launches. The
            // same value appears in the filter expression and in the fallback channel name.
            String subUUID = getPubNubUUID();

            PNConfiguration config = new PNConfiguration();

            config.setPublishKey(settings.getPublishKey());
            config.setSubscribeKey(settings.getSubscribeKey());

            // Setting the "pubnub.origin" system property points the client at another host and
            // switches off TLS for it.
            if (System.getProperty("pubnub.origin") != null) {
                config.setOrigin(System.getProperty("pubnub.origin"));
                config.setSecure(false);
            }

            config.setUuid(subUUID);
            config.setLogVerbosity(PNLogVerbosity.BODY);
            config.setReconnectionPolicy(PNReconnectionPolicy.EXPONENTIAL);
            // Uses a 30-second presence timeout with a heartbeat every 7 seconds.
            config.setPresenceTimeoutWithCustomInterval(30, 7);

            // Filters on the server: a message passes only if its platform is android or all, and
            // either its msva does not exceed this app's versionCode or its di equals this
            // device's uuid. For example, with versionCode 42, a message with msva 43 is delivered
            // only when di matches the uuid.
            String filterExpression = "(platform == 'android' || platform == 'all') && (msva <= " + getPreviewAppVersion() + " || di == '" + subUUID + "')";
            Log.i("UpdaterTask", "Applying filter expression - " + filterExpression);
            config.setFilterExpression(filterExpression);

            pubNub = new PubNub(config);
            // A single AppUpdater is shared by every message this client handles.
            final AppUpdater updater = new AppUpdater(LiveSyncPlugin.settings.getContext());

            pubNub.addListener(new SubscribeCallback() {
                @Override
                public void status(PubNub pubnub, PNStatus status) {

                }

                // Gives each message its own thread, so the PubNub callback thread is not held
                // while a payload downloads and is applied.
                @Override
                public void message(PubNub pubnub, final PNMessageResult message) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Waits up to 60 seconds for the previous message to finish, then
                                // keeps waiting with no limit. A message is never dropped because
                                // the lock is busy.
                                if (!processingLock.tryAcquire(60L, TimeUnit.SECONDS)) {
                                    processingLock.acquire();
                                }

                                // Ownership of the permit passes to handleMessage, which releases
                                // it through done, possibly on the download task's thread after
                                // this thread has returned.
                                handleMessage(message, updater, new Callback<Void>() {
                                    @Override
                                    public void onEvent(Void args) {
                                        processingLock.release();
                                    }
                                });
                            }
                            catch(Exception e) {
                                // Covers exceptions thrown by handleMessage before it calls done,
                                // so later messages are not blocked forever.
                                Log.e("UpdaterTask", "exception", e);
                                processingLock.release();
                            }
                        }
                    }).start();
                }

                @Override
                public void presence(PubNub pubnub, PNPresenceEventResult presence) {

                }

                public void signal(PubNub pubnub, PNSignalResult pnSignalResult) {

                }

                public void user(PubNub pubnub, PNUserResult pnUserResult) {

                }

                public void space(PubNub pubnub, PNSpaceResult pnSpaceResult) {

                }

                public void membership(PubNub pubnub, PNMembershipResult pnMembershipResult) {

                }

                public void messageAction(PubNub pubnub, PNMessageActionResult pnMessageActionResult) {

                }
            });

            // Subscribing is asynchronous; messages then arrive through the listener added above.
            pubNub.subscribe()
                    .channels(Arrays.asList(channel))
                    .execute();

            Log.i("UpdaterTask", "Subscribed to channel " + channel);

            // Called only when a client is created; the watcher itself refuses to start without an
            // instance id or while one is already running.
            startLogCatWatcher();
        }
        else {
            Log.i("UpdaterTask", "Subscriber already active");

            // Channels are compared ignoring case. Repeated start calls with the same channel
            // therefore do not resubscribe, while a changed instance id adds its channel next to
            // the old ones.
            boolean isSubscribed = false;
            for (String subscribedChannel : pubNub.getSubscribedChannels()) {
                if (subscribedChannel.equalsIgnoreCase(channel)) {
                    isSubscribed = true;
                    break;
                }
            }

            if (!isSubscribed) {
                pubNub.subscribe()
                        .channels(Arrays.asList(channel))
                        .execute();

                Log.i("UpdaterTask", "Subscribed to channel " + channel);
            }
        }

        // triggerInitialSyncIfNecessary runs first, because it may publish a sync request. When it
        // returns true, the sync path or a publish failure launches the activity later. Otherwise
        // the activity starts now, unless settings skip it or runtime initialization failed.
        if (!triggerInitialSyncIfNecessary(settings.isRestarted()) && !settings.isSkipStartMainActivity() && LiveSyncPlugin.RuntimeInitializationException == null) {
            startMainNativeScriptActivity();
        }

        // Looks up the error report class by name and invokes its static startActivity(Context,
        // String) reflectively with the full stack trace text. Any failure, such as the class or
        // method not being found, is only logged.
        if (LiveSyncPlugin.RuntimeInitializationException != null) {
            String errorMessage = getErrorMessage(LiveSyncPlugin.RuntimeInitializationException);

            try {
                Class<?> errorReportActivityClass = Class.forName("com.pelmeria.ErrorReport");
                Method startActivityMethod = errorReportActivityClass.getDeclaredMethod("startActivity", Context.class, String.class);
                if (!startActivityMethod.isAccessible())
                    startActivityMethod.setAccessible(true);

                startActivityMethod.invoke(null, settings.getContext(), errorMessage);
            } catch (Exception e) {
                Log.e("UpdaterTask", "exception", e);
            }
        }
    }

    /**
     * Publishes one log line asynchronously to the instance's "b-ch-" channel, labelled with the
     * Bluetooth adapter name or with Build.MODEL when there is no adapter. A publish error is only
     * logged. start must already have set settings and pubNub.
     */
    public static void reportLogMessage(final String logMessage) {
        LogMessage message = new LogMessage();
        message.setLog(logMessage);

        String deviceName = getBluetoothDeviceName();
        if (deviceName != null) {
            message.setDeviceName(deviceName);
        }
        else {
            message.setDeviceName(Build.MODEL);
        }
        String channel = "b-ch-" + settings.getInstanceId();

        pubNub.publish()
            .message(message)
            .channel(channel)
            .async(new PNCallback<PNPublishResult>() {
                @Override
                public void onResponse(PNPublishResult result, PNStatus status) {
                    if (status.isError()) {
                        Log.e("UpdaterTask", "exception", status.getErrorData().getThrowable());
                    }
                    else {
                        Log.i("UpdaterTask", "Successfully published log message: " + logMessage);
                    }
                }
            });
    }

    /**
     * Sends nothing without an instance id. Otherwise it announces this device with its PubNub
     * uuid, hashed ANDROID_ID, model, versionCode, versionName and OS release, plus the app's
     * package json and Bluetooth name when they are available.
     */
    public static void reportConnectedMessage() {
        if (settings.getInstanceId() == null) {
            return;
        }

        ConnectedMessage message = new ConnectedMessage();
        message.setPlatform("android");
        message.setDeviceId(pubNub.getConfiguration().getUuid());
        message.setDeviceUniqueId(getAndroidId());
        message.setDeviceName(Build.MODEL);
        message.setVersion(getPreviewAppVersion());
        message.setFriendlyVersion(getPreviewAppFriendlyVersion());
        message.setOsVersion(Build.VERSION.RELEASE);

        AppUpdater updater = new AppUpdater(settings.getContext());
        String packageJson = updater.readAppPackageJson();

        if (packageJson != null) {
            message.setPackage(packageJson);
        }

        String deviceName = getBluetoothDeviceName();
        if (deviceName != null) {
            message.setName(deviceName);
        }

        String channel = "b-ch-" + settings.getInstanceId();

        pubNub.publish()
            .message(message)
            .channel(channel)
            .async(new PNCallback<PNPublishResult>() {
                @Override
                public void onResponse(PNPublishResult result, PNStatus status) {
                    if (status.isError()) {
                        Log.e("UpdaterTask", "exception", status.getErrorData().getThrowable());
                    }
                    else {
                        Log.i("UpdaterTask", "Successfully published device connected message");
                    }
                }
            });
    }

    /**
     * Posts to the main looper, so PubNub callbacks and worker threads can call this. A
     * NativeScriptActivity context is finished first, and then the package's launch intent starts
     * a fresh copy of the launch screen.
     */
    private static void startMainNativeScriptActivity() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Context context = settings.getContext();
                if (context instanceof NativeScriptActivity) {
                    ((NativeScriptActivity) context).finish();
                }

                PackageManager manager = context.getPackageManager();
                Intent intent = manager.getLaunchIntentForPackage(context.getPackageName());
                // FLAG_ACTIVITY_NEW_TASK is needed because the context may be an Application or
                // another non-activity context, from which Android refuses to start an activity
                // without a task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Returns true only when it has sent a sync request, which tells start not to launch the
     * activity itself. With isAppetize set, an existing "initial_sync_key" marker blocks any
     * further sync. Restarted runs never sync.
     */
    private static boolean triggerInitialSyncIfNecessary(boolean isRestarted) {
        Context context = settings.getContext();

        if (settings.isAppetize() && containsKey(context, "initial_sync_key")) {
            return false;
        }

        if (isRestarted) {
            return false;
        }

        // The marker is written before publishing, so a later isAppetize start skips the sync even
        // if this request fails.
        writeKey(context, "initial_sync_key", "true");
        triggerInitialSync();

        return true;
    }

    /**
     * Chooses one of two request routes. With an instance id, it publishes InitialSyncMessage to
     * "b-ch-<instanceId>". Otherwise, with a session id, it publishes SendSavedSessionFilesMessage
     * with a random message id to "saved-sessions-ch". With neither id, nothing is sent. A publish
     * error launches the main activity so the app still opens; a successful publish arms the
     * 10-second retry.
     */
    private static void triggerInitialSync() {
        if (settings.getInstanceId() != null) {
            InitialSyncMessage message = new InitialSyncMessage();
            Log.i("UpdaterTask", "sending trigger initial sync message for instance id " + settings.getInstanceId());

            String channel = "b-ch-" + settings.getInstanceId();

            pubNub.publish()
                .message(message)
                .channel(channel)
                .async(new PNCallback<PNPublishResult>() {
                    @Override
                    public void onResponse(PNPublishResult result, PNStatus status) {
                        if (status.isError()) {
                            Log.e("UpdaterTask", "exception", status.getErrorData().getThrowable());
                            startMainNativeScriptActivity();
                        }
                        else {
                            Log.i("UpdaterTask", "Successfully published trigger initial sync message for " + settings.getInstanceId());
                            retriggerInitialSyncIfNecessary();
                        }
                    }
                });
        }
        else if (settings.getSessionId() != null) {
            SendSavedSessionFilesMessage message = new SendSavedSessionFilesMessage();
            message.setSessionId(settings.getSessionId());
            message.setMessageId(UUID.randomUUID().toString());

            Log.i("UpdaterTask", "sending trigger initial sync message for session id " + settings.getSessionId());

            pubNub.publish()
                .message(message)
                .channel("saved-sessions-ch")
                .async(new PNCallback<PNPublishResult>() {
                    @Override
                    public void onResponse(PNPublishResult result, PNStatus status) {
                        if (status.isError()) {
                            Log.e("UpdaterTask", "exception", status.getErrorData().getThrowable());
                            startMainNativeScriptActivity();
                        }
                        else {
                            Log.i("UpdaterTask", "Successfully published send saved session message");
                            retriggerInitialSyncIfNecessary();
                        }
                    }
                });
        }
    }

    /**
     * Sets the waiting flag and checks it again after 10 seconds on the main looper. If files
     * still have not arrived, the request is sent again, and that successful publish re-arms this
     * check. Requests therefore repeat every 10 seconds until files arrive or a publish fails.
     */
    private static void retriggerInitialSyncIfNecessary() {
        awaitingInitialSyncFiles = true;

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (awaitingInitialSyncFiles) {
                    Log.i("UpdaterTask", "Re-triggering initial sync because no files were received");
                    triggerInitialSync();
                }
            }
        }, 10000);
    }

    /**
     * Runs only with an instance id and never as two readers at once. The background task clears
     * the log buffer, runs "logcat -P" with this pid and waits for it, and then reads plain logcat
     * output until the stream closes.
     */
    private static void startLogCatWatcher() {
        if (settings.getInstanceId() != null) {
            if (logWatcherRunning) {
                return;
            }

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Log.i("UpdaterTask", "Start collecting logcat output");

                    try {
                        Process process = Runtime.getRuntime().exec("logcat -c");
                        process.waitFor();
                        Log.i("UpdaterTask", "Successfully cleaned old logs");

                        int pid = android.os.Process.myPid();
                        process = Runtime.getRuntime().exec("logcat -P '" + pid + "'");
                        process.waitFor();
                        Log.i("UpdaterTask", "Current process PID: " + pid);

                        process = Runtime.getRuntime().exec("logcat");
                        InputStreamReader reader = new InputStreamReader(process.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(reader);
                        String line;
                        // Matches the JS log tag of this process in the various logcat line formats
                        Pattern jsLogPattern = Pattern.compile("(\\/JS\\s+\\(\\s*" + pid + "\\)\\:\\s*)|(\\s+JS\\s+\\:\\s*)");

                        // Forwards only lines whose tag matches, with everything up to the end of
                        // the match removed. For pid 1234, "I/JS      ( 1234): hello" forwards
                        // "hello", and a threadtime line ending in " I JS      : hello" also
                        // forwards "hello".
                        while ((line = bufferedReader.readLine()) != null) {
                            Matcher jsLogMatcher = jsLogPattern.matcher(line);
                            if (jsLogMatcher.find()) {
                                reportLogMessage(line.substring(jsLogMatcher.end()));
                            }
                        }

                        Log.i("UpdaterTask", "Log reader exitted");
                        bufferedReader.close();
                        process.destroy();
                        logWatcherRunning = false;
                        // The flag is cleared first, otherwise the recursive call would return at
                        // once. That call queues a new reader task, so logging resumes after the
                        // stream ends.
                        startLogCatWatcher();
                    }
                    catch (IOException e) {
                        Log.e("UpdaterTask", "exception", e);
                    } catch (InterruptedException e) {
                        Log.e("UpdaterTask", "interrupt exception", e);
                    }

                    return null;
                }
            }.execute();

            logWatcherRunning = true;
        }
    }

    /**
     * Parses the payload as a JSON object; a message without a "type" is acknowledged and ignored.
     * Every branch ends by calling done, either immediately or after the download finishes, so the
     * semaphore permit is freed. An exception thrown before that reaches the caller's catch.
     */
    private static void handleMessage(PNMessageResult message, final AppUpdater updater, final Callback<Void> done) throws Exception {
        final JsonObject msg = message.getMessage().getAsJsonObject();

        if (!msg.has("type")) {
            done.onEvent(null);
            return;
        }

        final String messageType = msg.get("type").getAsString();
        // Only an hmrMode of 0 or 1 is applied; any other value keeps the current setting. The
        // value is also persisted so that onUnhandledException can restore it after a crash.
        JsonObject userMetadata = message.getUserMetadata().getAsJsonObject();
        if (userMetadata.has("hmrMode")) {
            int hmr = userMetadata.get("hmrMode").getAsInt();
            if (hmr == 0 || hmr == 1) {
                settings.setHmr(hmr == 1);

                writeKey(settings.getContext(), HMR_KEY, Integer.toString(hmr));

                Log.i("UpdaterTask", "Setting hmr mode to " + hmr);
            }
        }

        // A "large session" message only stops the sync retry loop; it carries no files.
        if (messageType.equalsIgnoreCase("large session")) {
            awaitingInitialSyncFiles = false;
            done.onEvent(null);
            return;
        }

        // A remote payload also stops the retry loop before it is downloaded, so a slow download
        // does not trigger another request.
        if (msg.has("remoteDataUrl"))
        {
            awaitingInitialSyncFiles = false;

            // The callback runs after the download. A null stream means the download failed, so
            // the app is launched unchanged.
            HttpAsyncGetTask getTask = new HttpAsyncGetTask(new Callback<InputStream>() {
                @Override
                public void onEvent(InputStream payloadStream) {
                    if (payloadStream == null) {
                        startMainNativeScriptActivity();
                        done.onEvent(null);
                        return;
                    }

                    try {
                        PayloadProcessor processor;

                        // The "msg-pack" protocol reads the raw body. Any other protocol wraps the
                        // body in gunzip and then base64 decoding, so the body must be
                        // gzip-compressed base64 text.
                        if (msg.has("protocol") && msg.get("protocol").getAsString().equalsIgnoreCase("msg-pack")) {
                            processor = new MessagePackPayloadProcessor(payloadStream);
                        }
                        else {
                            GZIPInputStream gzipInputStream = new GZIPInputStream(payloadStream, 8192);
                            Base64InputStream stream = new Base64InputStream(gzipInputStream, Base64.DEFAULT);
                            processor = new PubNubPayloadProcessor(stream);
                        }

                        processFiles(messageType, processor, updater);
                    } catch (Exception e) {
                        Log.e("UpdaterTask", "exception", e);
                        startMainNativeScriptActivity();
                    }
                    finally {
                        done.onEvent(null);
                    }
                }
            });

            final String dataUrl = msg.get("remoteDataUrl").getAsString();

            // The logcat watcher occupies AsyncTask's default serial executor indefinitely, so the
            // download uses the thread pool to avoid queuing behind it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataUrl);
            }
            else {
                getTask.execute(dataUrl);
            }
        }
        else if (msg.has("id") && msg.has("index") && msg.has("total") && msg.has("data"))
        {
            // Handles an inline payload split into numbered chunks of base64 text, which are
            // collected in files under the message id.
            String id = msg.get("id").getAsString();
            int index = msg.get("index").getAsInt();
            int total = msg.get("total").getAsInt();
            String data = msg.get("data").getAsString();

            // Rejects chunk numbers outside the range 0 to total-1. For example, index 3 with
            // total 3 is ignored.
            if (total <= 0 || index < 0 || index >= total) {
                Log.e("UpdaterTask", "Ignoring chunk " + index + " of " + total + " for id " + id);
                done.onEvent(null);
                return;
            }

            String[] fileDataChunks;

            // The buffer is sized by the first chunk seen for an id. This runs while the message
            // holds processingLock, so no other message handler touches files at the same time.
            if (files.containsKey(id)) {
                fileDataChunks = files.get(id);
            }
            else {
                fileDataChunks = new String[total];
                files.put(id, fileDataChunks);
            }

            // A later chunk that reports a different total for the same id is ignored. For
            // example, if the first chunk said 3 and a later one says 4, the later one is dropped.
            if (fileDataChunks.length != total) {
                Log.e("UpdaterTask", "Ignoring chunk " + index + " of " + total + " for id " + id);
                done.onEvent(null);
                return;
            }

            // A repeated index overwrites the earlier data for that slot.
            fileDataChunks[index] = data;

            boolean isComplete = true;
            for (int i = 0; i < fileDataChunks.length; i++) {
                if (fileDataChunks[i] == null) {
                    isComplete = false;
                    break;
                }
            }

            // Once every slot is filled, the entry is removed and the chunks are joined in index
            // order into one base64 text. Unlike the remote path, this payload is base64 decoded
            // but not gunzipped.
            if (isComplete) {
                files.remove(id);
                StringBuilder sb = new StringBuilder();

                for (int i = 0; i < fileDataChunks.length; i++){
                    sb.append(fileDataChunks[i]);
                }

                InputStream fileInputStream = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
                Base64InputStream stringStream = new Base64InputStream(fileInputStream, Base64.DEFAULT);
                processFiles(messageType, new PubNubPayloadProcessor(stringStream), updater);
            }

            done.onEvent(null);
        }
        else {
            done.onEvent(null);
        }
    }

    /**
     * Does nothing for an empty change list. Only the "initial sync chunk" and "files chunk" types
     * apply changes; any other type stops after the changes have been read.
     */
    private static void processFiles(String messageType, PayloadProcessor processor, AppUpdater updater) throws Exception {
        List <Change> changes = processor.getChanges();

        if (changes.size() < 1) {
            return;
        }

        Log.i("UpdaterTask", String.format("Start processing files using %s processor", processor.getClass().toString()));

        // Stops the retry loop only after shouldSkipSync lets the payload through.
        if (messageType.equalsIgnoreCase("initial sync chunk")) {
            if (shouldSkipSync()) {
                Log.i("UpdaterTask", "Skip sync for session id " + settings.getSessionId());
                return;
            }

            Log.i("UpdaterTask", "Start clean applying changes for instance id " + settings.getInstanceId());

            awaitingInitialSyncFiles = false;

            // An initial sync replaces the app contents through cleanApplyChanges. The restart
            // type returned from that call decides what happens next.
            RestartType restartType = updater.cleanApplyChanges(processor, settings.isAppetize(), settings.hmr());

            // A full restart returns right away, so the reload and unsubscribe steps below are
            // skipped.
            if (restartType == RestartType.full) {
                updater.restartApp(settings.getScheme());
                return;
            }

            startMainNativeScriptActivity();

            // A partial restart, or any new instance, reloads 3 seconds after the activity launch.
            if (restartType == RestartType.partial)
            {
                reloadAppDelayed(3000, updater);
            }
            else if (IsNewInstance) {
                reloadAppDelayed(3000, updater);
            }

            // Keeps only the current channel, dropping channels subscribed for earlier instance
            // ids or sessions.
            unsubscribeAll(getChannelName());
        }
        else if (messageType.equalsIgnoreCase("files chunk")) {
            // Incremental changes are applied and then handed to restart along with the change
            // list and the current hmr and scheme settings.
            Log.i("UpdaterTask", "Start applying changes: " + settings.getInstanceId());
            updater.applyChanges(processor);
            updater.restart(changes, settings.hmr(), settings.getScheme());
        }
    }

    /**
     * With a null channelToKeep, equalsIgnoreCase(null) is false for every channel, so all of them
     * are unsubscribed. Nothing is sent when no channel needs removing.
     */
    private static void unsubscribeAll(String channelToKeep) {
        List<String> channelsToUnsubscribe = new ArrayList<>();
        for (String channel : pubNub.getSubscribedChannels()) {
            if (!channel.equalsIgnoreCase(channelToKeep)) {
                channelsToUnsubscribe.add(channel);
            }
        }

        if (channelsToUnsubscribe.size() > 0) {
            pubNub.unsubscribe().channels(channelsToUnsubscribe).execute();

            Log.i("UpdaterTask", "Unsubscribed from channels: " + TextUtils.join(", ", channelsToUnsubscribe));
        }
    }


    /**
     * Generates a random uuid on first use and stores it through writeKey, which prefixes it
     * again, so the stored name is "_play__play_uuid".
     */
    private static String getPubNubUUID() {
        String uuid = readKey(settings.getContext(), "_play_uuid", null);

        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            writeKey(settings.getContext(), "_play_uuid", uuid);
        }

        return uuid;
    }

    /**
     * Every key is read under KEYS_PREFIX from the private "prefs.db" preferences file, and
     * defValue is returned when the key is absent.
     */
    public static String readKey(Context context, String key, String defValue) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        return pref.getString(KEYS_PREFIX + key, defValue);
    }

    public static boolean containsKey(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        return pref.contains(KEYS_PREFIX + key);
    }

    /**
     * commit writes synchronously, so the value is stored before this call returns, for example
     * before a crash handler rereads it.
     */
    public static void writeKey(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(KEYS_PREFIX + key, value);
        editor.commit();
    }

    public static void removeKey(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.remove(KEYS_PREFIX + key);
        editor.commit();
    }

    /**
     * Writes {"id": <hashed ANDROID_ID>} to device.json in a public external storage directory
     * named after the package. An existing file is never rewritten. Failures are only logged,
     * together with the path and content.
     */
    public static void saveAndroidIdToFile() {
        String filePath = "";
        String fileContent = "";

        try {
            File publicDirectory = Environment.getExternalStoragePublicDirectory(getPreviewAppPackageName());

            if (!publicDirectory.exists() && !publicDirectory.mkdirs()) {
                Log.e("UpdaterTask", "Unable to create public directory " + publicDirectory.getAbsolutePath());
                return;
            }

            filePath = publicDirectory.getAbsolutePath();

            File deviceFile = new File(filePath, "device.json");
            if (deviceFile.exists()) {
                return;
            }

            FileWriter fileWriter = new FileWriter(deviceFile);
            try {
                fileContent = getAndroidIdAsJSON().toString();
                fileWriter.write(fileContent);
            }
            finally {
                fileWriter.close();
            }
        } catch (Exception e) {
            Log.e("UpdaterTask", "Error while saving file to location " + filePath + " with content" + fileContent, e);
        }
    }

    /**
     * Prints the full stack trace into memory and decodes it as US-ASCII. If that charset were
     * unsupported, the exception's message would be returned instead.
     */
    private static String getErrorMessage(Throwable exception) {
        PrintStream ps = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ps = new PrintStream(baos);

            exception.printStackTrace(ps);

            String error = "";
            try {
                error = baos.toString("US-ASCII");
            } catch (UnsupportedEncodingException e) {
                error = e.getMessage();
            }

            return error;
        }
        finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * Each call starts its own HandlerThread, runs the reload with 3 retries after the delay, and
     * then quits the thread so it does not outlive the task.
     */
    private static void reloadAppDelayed(int delay, final AppUpdater updater) {
        final HandlerThread restartHandlerThread = new HandlerThread("RefreshAppHandlerThread");
        restartHandlerThread.start();
        Looper looper = restartHandlerThread.getLooper();
        Handler handler = new Handler(looper);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updater.reloadAppWithRetries(3);
                restartHandlerThread.quit();
            }
        }, delay);
    }

    /**
     * Returns versionCode, or 1 if the package lookup fails. The filter expression compares this
     * value with msva, so it decides which messages reach this device.
     */
    private static int getPreviewAppVersion() {
        try {
            Context context = settings.getContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }

    private static String getPreviewAppPackageName() {
        return settings.getContext().getPackageName();
    }

    private static String getPreviewAppFriendlyVersion() {
        try {
            Context context = settings.getContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * For instance "abc" this returns "m-ch-abc"; without an instance id it returns "m-ch-s-"
     * followed by the device uuid.
     */
    private static String getChannelName() {
        if (settings.getInstanceId() != null) {
            return "m-ch-" + settings.getInstanceId();
        }

        return "m-ch-s-" + getPubNubUUID();
    }

    /**
     * The adapter is cached after the first lookup. A null result means the device has no
     * Bluetooth adapter, and callers fall back to Build.MODEL or leave the name unset.
     */
    private static String getBluetoothDeviceName() {
        if (defaultBluetoothAdapter == null) {
            defaultBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (defaultBluetoothAdapter != null) {
            return defaultBluetoothAdapter.getName();
        }

        return null;
    }

    /**
     * Without a session id, nothing is ever skipped. With one, the first call sets the flag and
     * returns false, and calls made within the next 2.5 seconds return true. For example, payloads
     * at 0 s and 1 s apply only the first, while a payload at 3 s is applied again.
     */
    private static boolean shouldSkipSync() {
        if (settings.getSessionId() == null) {
            return false;
        }

        synchronized (settings) {
            if (skipSyncFlag) {
                return true;
            }

            skipSyncFlag = true;
        }

        // The reset runs on the main looper while handler threads set the flag, so both sides
        // synchronize on the same monitor.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (settings) {
                    skipSyncFlag = false;
                }
            }
        }, 2500);
        return false;
    }

    /**
     * Sends only a SHA-256 hash of ANDROID_ID, never the raw value.
     */
    private static String getAndroidId() {
        String androidId = Settings.Secure.getString(settings.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return getHash(androidId);
    }

    /**
     * If put throws, the exception is swallowed and an empty object is returned.
     */
    private static JSONObject getAndroidIdAsJSON() {
        JSONObject value = new JSONObject();

        try {
            value.put("id", getAndroidId());
        } catch (JSONException e) {
        }

        return value;
    }

    /**
     * Hashes the string's bytes in the platform's default charset. Returns an empty string if
     * SHA-256 is unavailable.
     */
    private static String getHash(String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data.getBytes());
            // The signum 1 makes the digest read as a positive number. Its hex form drops leading
            // zeros, so the result can be shorter than 64 characters.
            BigInteger bi = new BigInteger(1, digest.digest());
            return bi.toString(16);

        } catch (NoSuchAlgorithmException ex) {
            Log.e("UpdaterTask", "exception while creating hash", ex);
        }

        return "";
    }
}
