package com.pelmeria.playlivesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pubnub.api.PubNub;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import standin.PubNubServer;

// Each job as the host runs it: NativeScriptActivity opened by its link, the other side of the session
// played by publishing to the PubNub stand-in
@RunWith(RobolectricTestRunner.class)
public class LiveSyncTest {
    private static final String META = "{'platform':'android','msva':1}";
    private static final String ANDROID_ID_SHA256 = "df9356f532e1bbc39c579ecee7dc082cd4f9ea46810ffc28b9f68aa0e4b3655a";

    private PubNubServer server;
    private Application app;
    private File appFolder;
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new PubNubServer(0);
        System.setProperty("pubnub.origin", "127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
        appFolder = new File(app.getFilesDir(), "app");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        endProcess();
    }

    @After
    public void tearDown() throws Exception {
        endProcess();
        server.stop();
    }

    // what a new process of the host app starts with
    private static void endProcess() throws Exception {
        PubNub pubNub = (PubNub) field("pubNub").get(null);
        if (pubNub != null) {
            pubNub.destroy();
            field("pubNub").set(null, null);
        }
        LiveSyncPlugin.IsNewInstance = false;
        LiveSyncPlugin.IsNewPubNub = false;
        LiveSyncPlugin.RuntimeInitializationException = null;
    }

    private static Field field(String name) throws Exception {
        Field field = LiveSyncPlugin.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private NativeScriptActivity open(String url) {
        return Robolectric.buildActivity(NativeScriptActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
    }

    private NativeScriptActivity openSession(String instanceId) throws Exception {
        NativeScriptActivity activity = open("playlivesync://boot?instanceId=" + instanceId + "&pKey=pub&sKey=sub");
        await(() -> server.isSubscribed("m-ch-" + instanceId) && logged("Successfully published trigger initial sync"));
        return activity;
    }

    private void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UpdaterTask")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private List<JsonObject> published(String channel, String type) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject payload : server.payloads(channel)) {
            if (payload.get("type").getAsString().equals(type)) {
                result.add(payload);
            }
        }
        return result;
    }

    private boolean startedActivity(String className, String data) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(intent);
        }
        for (Intent each : started) {
            if (each.getComponent() != null && each.getComponent().getClassName().equals(className)
                    && (data == null || data.equals(each.getDataString()))) {
                return true;
            }
        }
        return false;
    }

    private boolean restarted() {
        return startedActivity(NativeScriptActivity.class.getName(), "playlivesync://restart");
    }

    private void send(String instanceId, String message, String meta) {
        server.publish("m-ch-" + instanceId, "editor", JsonParser.parseString(message.replace('\'', '"')),
                JsonParser.parseString(meta.replace('\'', '"')));
    }

    // the payload as inline base64 chunks, split over two messages
    private void sendFiles(String instanceId, String type, String payload, String meta) {
        String data = Base64.getEncoder().encodeToString(payload.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        String id = "chunk-" + System.nanoTime();
        int half = data.length() / 2;
        send(instanceId, "{'type':'" + type + "','id':'" + id + "','index':1,'total':2,'data':'" + data.substring(half) + "'}", meta);
        send(instanceId, "{'type':'" + type + "','id':'" + id + "','index':0,'total':2,'data':'" + data.substring(0, half) + "'}", meta);
    }

    private File appFile(String path) {
        return new File(appFolder, path);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void deepLinkRequestsTheFilesAndReportsTheDevice() throws Exception {
        openSession("one");
        await(() -> published("b-ch-one", "device connected").size() == 1);

        JsonObject connected = published("b-ch-one", "device connected").get(0);
        assertEquals("android", connected.get("platform").getAsString());
        assertEquals(LiveSyncPlugin.readKey(app, "_play_uuid", null), connected.get("deviceId").getAsString());
        assertEquals(ANDROID_ID_SHA256, connected.get("deviceUniqueId").getAsString());
        assertEquals(1, connected.get("version").getAsInt());
        assertEquals("1.0", connected.get("friendlyVersion").getAsString());
        assertEquals(1, published("b-ch-one", "send files").size());
        assertEquals("one", LiveSyncPlugin.readKey(app, "instanceId", null));
        assertEquals("pub", LiveSyncPlugin.readKey(app, "pKey", null));

        // no files came: the request goes again after 10 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> published("b-ch-one", "send files").size() == 2);
    }

    @Test
    public void savedSessionIsRequestedOnTheDevicesChannel() throws Exception {
        LiveSyncPlugin.writeKey(app, "instanceId", "previous");
        open("playlivesync://boot?sessionId=saved-1&pKey=pub&sKey=sub");
        String uuid = LiveSyncPlugin.readKey(app, "_play_uuid", null);

        await(() -> server.isSubscribed("m-ch-s-" + uuid) && published("saved-sessions-ch", "send saved session files").size() == 1);
        JsonObject request = published("saved-sessions-ch", "send saved session files").get(0);
        assertEquals("saved-1", request.get("sessionId").getAsString());
        assertFalse(request.get("messageId").getAsString().isEmpty());
        assertFalse(LiveSyncPlugin.containsKey(app, "instanceId"));
    }

    @Test
    public void initialSyncReplacesTheAppAndStartsOrRestartsIt() throws Exception {
        write(appFile("stale.xml"), "old");
        openSession("sync");

        sendFiles("sync", "initial sync chunk", "[{'file':'main.android.css','event':'add','data':'a{}'}]", META);
        await(() -> startedActivity("com.pelmeria.MainActivity", null));
        assertEquals("a{}", read(appFile("main.css")));
        assertFalse(appFile("stale.xml").exists());
        assertFalse(restarted());

        sendFiles("sync", "initial sync chunk", "[{'file':'main.css','event':'add','data':'a{}'},{'file':'app.js','event':'add','data':'1'}]", META);
        await(this::restarted);
        assertEquals("1", read(appFile("app.js")));
    }

    @Test
    public void liveChangeAppliesUnlinkAndRestartsForARemovedCss() throws Exception {
        write(appFile("old.css"), "x");
        write(appFile("kept.xml"), "k");
        openSession("live");

        sendFiles("live", "files chunk", "[{'file':'old.css','event':'unlink'},{'file':'new.xml','event':'add','data':'<n/>'}]", META);
        await(this::restarted);
        assertFalse(appFile("old.css").exists());
        assertEquals("<n/>", read(appFile("new.xml")));
        assertEquals("k", read(appFile("kept.xml")));
        assertTrue(logged("old.css has been removed => will perform full restart."));
    }

    @Test
    public void remoteDataIsDownloadedAsGzipOfBase64OrAsMessagePack() throws Exception {
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (OutputStream stream = new GZIPOutputStream(gzip)) {
            stream.write(Base64.getEncoder().encode("[{\"file\":\"remote.xml\",\"event\":\"add\",\"data\":\"<r/>\"}]".getBytes(StandardCharsets.UTF_8)));
        }
        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        packer.packArrayHeader(1).packMapHeader(2);
        packer.packString("file").packString("packed.xml").packString("event").packString("add");
        packer.packBinaryHeader(3).writePayload("<p>".getBytes(StandardCharsets.UTF_8));
        byte[][] blobs = {gzip.toByteArray(), packer.toByteArray()};

        HttpServer cdn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cdn.createContext("/", exchange -> {
            byte[] blob = blobs[exchange.getRequestURI().getPath().endsWith("pack") ? 1 : 0];
            exchange.sendResponseHeaders(200, blob.length);
            exchange.getResponseBody().write(blob);
            exchange.close();
        });
        cdn.start();
        try {
            String url = "http://127.0.0.1:" + cdn.getAddress().getPort();
            openSession("remote");
            send("remote", "{'type':'files chunk','remoteDataUrl':'" + url + "/blob'}", META);
            await(() -> appFile("remote.xml").exists());
            send("remote", "{'type':'files chunk','remoteDataUrl':'" + url + "/pack','protocol':'msg-pack'}", META);
            await(() -> appFile("packed.xml").exists());
        } finally {
            cdn.stop(0);
        }
        assertEquals("<r/>", read(appFile("remote.xml")));
        assertEquals("<p>", read(appFile("packed.xml")));
    }

    @Test
    public void hmrModeFromTheMetaIsStoredAndReloadsWithoutCheckingExtensions() throws Exception {
        openSession("hmr");

        sendFiles("hmr", "files chunk", "[{'file':'bundle.js','event':'change','data':'b'}]", "{'platform':'android','msva':1,'hmrMode':1}");
        await(this::restarted);
        assertEquals("1", LiveSyncPlugin.readKey(app, LiveSyncPlugin.HMR_KEY, null));
        assertTrue(logged("Reloading current view"));
        assertFalse(logged("Will perform full restart."));
    }

    @Test
    public void largeSessionStopsTheRequestForFiles() throws Exception {
        openSession("large");

        send("large", "{'type':'large session'}", META);
        await(() -> {
            try {
                return !field("awaitingInitialSyncFiles").getBoolean(null);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Thread.sleep(500);
        assertEquals(1, published("b-ch-large", "send files").size());
    }

    @Test
    public void jsLogLinesFromLogcatArePublished() throws Exception {
        openSession("logs");
        File logcat = new File(System.getenv("LOGCAT_FILE"));

        for (int i = 0; i < 100 && published("b-ch-logs", "log").isEmpty(); i++) {
            try (FileWriter writer = new FileWriter(logcat, true)) {
                writer.write("12-17 10:00:00.000  1234  1234 I ActivityManager: not from js\n");
                writer.write("12-17 10:00:00.000  1234  1234 I JS      : hello from js\n");
            }
            Thread.sleep(200);
        }
        JsonObject log = published("b-ch-logs", "log").get(0);
        assertEquals("hello from js", log.get("log").getAsString());
        assertEquals("DefaultBluetoothDeviceName", log.get("deviceName").getAsString());
    }

    @Test
    public void crashLogRestartsLiveSyncFromTheSavedKeysAndIsPublished() throws Exception {
        openSession("crash");
        endProcess();

        LiveSyncPlugin.onUnhandledException(app, "TypeError: boom");
        await(() -> !published("b-ch-crash", "log").isEmpty());
        assertEquals("TypeError: boom", published("b-ch-crash", "log").get(0).get("log").getAsString());
        await(() -> server.isSubscribed("m-ch-crash"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, published("b-ch-crash", "send files").size());
        assertFalse(startedActivity("com.pelmeria.MainActivity", null));
    }

    @Test
    public void runtimeInitializationErrorOpensTheErrorReportInsteadOfTheApp() throws Exception {
        LiveSyncPlugin.writeKey(app, "instanceId", "error");
        LiveSyncPlugin.writeKey(app, "pKey", "pub");
        LiveSyncPlugin.writeKey(app, "sKey", "sub");
        LiveSyncPlugin.onRuntimeInitializationException(app, new IllegalStateException("runtime failed"));

        open("playlivesync://restart");
        await(() -> startedActivity("com.pelmeria.ErrorReport", null));
        for (Intent intent : started) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals("com.pelmeria.ErrorReport")) {
                assertTrue(intent.getStringExtra("text").contains("java.lang.IllegalStateException: runtime failed"));
            }
        }
        assertFalse(startedActivity("com.pelmeria.MainActivity", null));
    }

    @Test
    public void deviceFileIsWrittenAtStartAndWhenStorageIsGranted() throws Exception {
        NativeScriptActivity activity = openSession("device");
        File device = new File(Environment.getExternalStoragePublicDirectory(app.getPackageName()), "device.json");
        assertEquals("{\"id\":\"" + ANDROID_ID_SHA256 + "\"}", read(device));

        device.delete();
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(device.exists());
        activity.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("{\"id\":\"" + ANDROID_ID_SHA256 + "\"}", read(device));
    }

    @Test
    public void restartLinkNewInstanceAndNewKeys() throws Exception {
        openSession("first");
        await(() -> published("b-ch-first", "device connected").size() == 1);
        PubNub first = (PubNub) field("pubNub").get(null);

        open("playlivesync://restart");
        await(() -> startedActivity("com.pelmeria.MainActivity", null));
        assertEquals(1, published("b-ch-first", "send files").size());
        assertEquals(1, published("b-ch-first", "device connected").size());

        open("playlivesync://boot?instanceId=second&pKey=pub2&sKey=sub");
        await(() -> server.isSubscribed("m-ch-second") && logged("trigger initial sync message for second"));
        PubNub second = (PubNub) field("pubNub").get(null);
        assertTrue(first != second);
        assertEquals("pub2", second.getConfiguration().getPublishKey());

        // a sync that needs no restart of its own still reloads the new instance
        sendFiles("second", "initial sync chunk", "[{'file':'../outside.xml','event':'add','data':'x'}]", META);
        for (int i = 0; i < 100 && !logged("Reloading current view"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        assertTrue(logged("Reloading current view"));
    }

    @Test
    public void keysApi() {
        assertNull(LiveSyncPlugin.readKey(app, "k", null));
        assertEquals("default", LiveSyncPlugin.readKey(app, "k", "default"));
        LiveSyncPlugin.writeKey(app, "k", "v");
        assertTrue(LiveSyncPlugin.containsKey(app, "k"));
        assertEquals("v", LiveSyncPlugin.readKey(app, "k", null));
        LiveSyncPlugin.removeKey(app, "k");
        assertFalse(LiveSyncPlugin.containsKey(app, "k"));
    }

    @Test
    public void messagesForAnotherPlatformOrANewerAppAreNotDelivered() throws Exception {
        openSession("filter");
        String uuid = LiveSyncPlugin.readKey(app, "_play_uuid", null);

        sendFiles("filter", "files chunk", "[{'file':'ios.xml','event':'add','data':'i'}]", "{'platform':'ios','msva':1}");
        sendFiles("filter", "files chunk", "[{'file':'newer.xml','event':'add','data':'n'}]", "{'platform':'android','msva':2}");
        sendFiles("filter", "files chunk", "[{'file':'mine.xml','event':'add','data':'m'}]", "{'platform':'all','msva':2,'di':'" + uuid + "'}");
        await(() -> appFile("mine.xml").exists());
        Thread.sleep(500);
        assertFalse(appFile("ios.xml").exists());
        assertFalse(appFile("newer.xml").exists());
    }
}
