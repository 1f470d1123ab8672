package com.pelmeria.playlivesync;

import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

// Reads the JSON payload: an array of {"file", "event", "binary", "data", "hmrHash"},
// data being the file's text, or base64 when binary is true
public class PubNubPayloadProcessor extends PayloadProcessor {
    private final InputStream inputStream;
    private List<Change> changes;

    PubNubPayloadProcessor(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public List<Change> getChanges() throws IOException {
        if (this.changes != null)
        {
            return this.changes;
        }

        this.changes = new ArrayList<Change>();
        for (JsonElement element: new JsonParser().parse(readStream(this.inputStream)).getAsJsonArray())
        {
            JsonObject object = element.getAsJsonObject();
            PubNubChange change = new PubNubChange();
            change.setFile(object.get("file").getAsString());
            change.setEvent(Event.valueOf(object.get("event").getAsString()));
            change.setBinary(object.has("binary") && object.get("binary").getAsBoolean());
            if (object.has("data") && !object.get("data").isJsonNull()) {
                change.data = object.get("data").getAsString();
            }
            if (object.has("hmrHash") && !object.get("hmrHash").isJsonNull()) {
                change.hmrHash = object.get("hmrHash").getAsString();
            }

            this.changes.add(change);
        }

        this.inputStream.close();
        return this.changes;
    }

    @Override
    public void processChanges(OutputFileSelector fileSelector) throws IOException {
        for (Change change: this.getChanges())
        {
            File file = fileSelector.get(change);
            if (file == null || !(change.getEvent() == Event.add || change.getEvent() == Event.change))
            {
                continue;
            }

            if (skipChange(file, change))
            {
                continue;
            }

            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(((PubNubChange) change).getBytes());
                Log.i("UpdaterTask", String.format("Wrote %s %sfile", file.toString(), change.getBinary() ? "binary " : ""));
            } finally {
                fos.flush();
                fos.close();
            }
        }
    }

    @Override
    public boolean contentsMatch(File file, Change change) throws IOException {
        String fileHash = PayloadProcessor.calculateMD5(file);
        if (fileHash == null)
        {
            return false;
        }

        return fileHash.equals(calculateMD5(new ByteArrayInputStream(((PubNubChange) change).getBytes())));
    }

    @Override
    public String getHMRHash() throws IOException {
        for (Change change: getChanges())
        {
            if (((PubNubChange) change).hmrHash != null)
            {
                return ((PubNubChange) change).hmrHash;
            }
        }

        return null;
    }

    private class PubNubChange extends Change {
        private String data;
        private String hmrHash;

        byte[] getBytes() throws IOException {
            if (this.data == null) {
                return new byte[0];
            }

            return this.getBinary() ? Base64.decode(this.data, Base64.DEFAULT) : this.data.getBytes("UTF-8");
        }
    }
}
