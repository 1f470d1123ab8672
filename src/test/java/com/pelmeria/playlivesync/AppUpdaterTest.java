package com.pelmeria.playlivesync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    private File app;
    private AppUpdater updater;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        app = new File(context.getFilesDir(), "app");
        updater = new AppUpdater(context);
    }

    static PubNubPayloadProcessor json(String json) {
        return new PubNubPayloadProcessor(new ByteArrayInputStream(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8)));
    }

    private File write(String path, String text) throws Exception {
        File file = new File(app, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(app, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void cleanApplyChangesMakesTheAppFolderMatchThePayload() throws Exception {
        write("stale.css", "old");
        write("tns_modules/kept.js", "module");
        File same = write("same.xml", "<same/>");
        same.setLastModified(1000000L);

        RestartType restart = updater.cleanApplyChanges(json("["
                + "{'file':'main.android.js','event':'add','data':'main'},"
                + "{'file':'same.xml','event':'add','data':'<same/>'},"
                + "{'file':'img/logo.png','event':'add','binary':true,'data':'AAEC/w=='},"
                + "{'file':'../outside.txt','event':'add','data':'no'}]"), false, false);

        assertEquals(RestartType.full, restart);
        assertFalse(new File(app, "stale.css").exists());
        assertEquals("module", read("tns_modules/kept.js"));
        assertEquals("main", read("main.js"));
        assertFalse(new File(app, "main.android.js").exists());
        assertEquals(1000000L, same.lastModified());
        assertArrayEquals(new byte[] {0, 1, 2, (byte) 0xff}, Files.readAllBytes(new File(app, "img/logo.png").toPath()));
        assertFalse(new File(app.getParentFile(), "outside.txt").exists());
    }

    @Test
    public void restartTypeFollowsTheExtensions() throws Exception {
        assertEquals(RestartType.partial, updater.cleanApplyChanges(json("[{'file':'a.css','event':'add','data':'a{}'}]"), false, false));
        assertEquals(RestartType.full, updater.cleanApplyChanges(json("[{'file':'font.ttf','event':'add','data':'f'}]"), false, false));
        // skipping the clean up (Appetize) leaves the other files
        write("keep.txt", "k");
        updater.cleanApplyChanges(json("[{'file':'b.xml','event':'add','data':'b'}]"), true, false);
        assertTrue(new File(app, "keep.txt").exists());
    }

    @Test
    public void hmrDropsStaleHotUpdatesAndAnEmptyHotUpdateKeepsBundleFromRestarting() throws Exception {
        write("abc.hot-update.json", "");
        write("old.hot-update.js", "x");

        RestartType restart = updater.cleanApplyChanges(json("["
                + "{'file':'bundle.js','event':'change','data':'b','hmrHash':'abc'}]"), false, true);

        assertEquals(RestartType.none, restart);
        assertFalse(new File(app, "abc.hot-update.json").exists());
        assertFalse(new File(app, "old.hot-update.js").exists());
        assertEquals("b", read("bundle.js"));

        write("abc.hot-update.json", "{}");
        assertEquals(RestartType.full, updater.cleanApplyChanges(json("["
                + "{'file':'bundle.js','event':'change','data':'c','hmrHash':'abc'}]"), false, true));
    }

    @Test
    public void applyChangesAddsChangesAndRemoves() throws Exception {
        write("gone.css", "g");
        write("dir/inner/file.js", "f");
        write("kept.js", "k");

        updater.applyChanges(json("["
                + "{'file':'gone.css','event':'unlink'},"
                + "{'file':'dir','event':'unlinkDir'},"
                + "{'file':'view.android.xml','event':'change','data':'<v/>'},"
                + "{'file':'../../evil','event':'unlinkDir'}]"));

        assertFalse(new File(app, "gone.css").exists());
        assertFalse(new File(app, "dir").exists());
        assertEquals("<v/>", read("view.xml"));
        assertEquals("k", read("kept.js"));
        assertTrue(app.getParentFile().getParentFile().exists());
    }

    @Test
    public void messagePackPayloadWritesNewFilesAndSkipsUnchangedOnes() throws Exception {
        File same = write("same.xml", "same");
        same.setLastModified(1000000L);

        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        packer.packArrayHeader(4);
        packChange(packer, "same.xml", "add", PayloadProcessor.calculateMD5(same), null);
        packChange(packer, "../outside.js", "add", null, null);
        packChange(packer, "page.android.xml", "add", null, "h1");
        packChange(packer, "old.js", "unlink", null, null);
        for (String data : new String[] {"same", "outside", "<page/>"}) {
            byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
            packer.packBinaryHeader(bytes.length);
            packer.writePayload(bytes);
        }
        packer.close();

        MessagePackPayloadProcessor processor = new MessagePackPayloadProcessor(new ByteArrayInputStream(packer.toByteArray()));
        assertEquals(RestartType.partial, updater.cleanApplyChanges(processor, false, true));

        assertEquals("<page/>", read("page.xml"));
        assertEquals(1000000L, same.lastModified());
        assertFalse(new File(app.getParentFile(), "outside.js").exists());
    }

    private static void packChange(MessageBufferPacker packer, String file, String event, String hash, String hmrHash) throws Exception {
        packer.packMapHeader(2 + (hash != null ? 1 : 0) + (hmrHash != null ? 1 : 0));
        packer.packString("file").packString(file);
        packer.packString("event").packString(event);
        if (hash != null) {
            packer.packString("hash").packString(hash);
        }
        if (hmrHash != null) {
            packer.packString("hmrHash").packString(hmrHash);
        }
    }
}
