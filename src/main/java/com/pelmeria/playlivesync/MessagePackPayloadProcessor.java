/*
 * Reads a MessagePack sync payload from a single stream: first an array of maps describing
 * changes, then one binary value for each add or change entry, in the same order. getChanges
 * parses and caches the array; processChanges then reads the binary values in one pass, asks the
 * selector for each destination, streams the content into it and closes the unpacker. Each add or
 * change entry must have its binary value consumed, whether written or skipped, to keep later
 * entries aligned with their content.
 */
package com.pelmeria.playlivesync;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.msgpack.core.MessageFormat;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.ArrayValue;
import org.msgpack.value.Value;

public class MessagePackPayloadProcessor extends PayloadProcessor {
    /**
     * Upper bound on one read buffer; a 20 MiB file is written as 8, 8 and 4 MiB chunks.
     */
    private final static int CHUNK_SIZE = 8 * 1024 * 1024; // 8MB

    private List<Change> changes;
    /**
     * Set after a full pass; the stream cannot be rewound, so a second pass is refused.
     */
    private boolean isProcessed = false;
    private final MessageUnpacker unpacker;

    MessagePackPayloadProcessor(InputStream inputStream) {
        this.unpacker = MessagePack.newDefaultUnpacker(inputStream);
    }

    @Override
    public List<Change> getChanges() throws IOException {
        // Cached after the first call, so later calls return the same list without reading the
        // stream.
        if (this.changes != null)
        {
            return this.changes;
        }

        this.changes = new ArrayList<Change>();
        MessageFormat messageFormat = this.unpacker.getNextFormat();
        // FIXARRAY holds at most 15 entries and ARRAY16 at most 65535, which caps the change list.
        if (messageFormat != MessageFormat.FIXARRAY && messageFormat != MessageFormat.ARRAY16)
        {
            throw new RuntimeException("Invalid input stream format. Expected: FIXARRAY or ARRAY16, actual: " + messageFormat.name());
        }

        ArrayValue changeArray = this.unpacker.unpackValue().asArrayValue();

        for (Value messageValue: changeArray.list())
        {
            MessagePackChange messagePackChange = new MessagePackChange();
            // Keys match case-insensitively; non-string keys, unknown keys and wrongly typed
            // values are ignored, so a missing event stays null and processChanges skips that
            // entry. A non-map entry makes asMapValue throw.
            for (Map.Entry<Value, Value> changeEntry: messageValue.asMapValue().map().entrySet())
            {
                if (!changeEntry.getKey().isStringValue())
                {
                    continue;
                }
                String key = changeEntry.getKey().asStringValue().toString();
                Value value = changeEntry.getValue();
                if (key.equalsIgnoreCase("file") && value.isStringValue())
                {
                    messagePackChange.setFile(value.asStringValue().toString());
                }
                else if (key.equalsIgnoreCase("event") && value.isStringValue()) {
                    // Event.valueOf throws IllegalArgumentException for any name not in Event,
                    // aborting the parse.
                    messagePackChange.setEvent(Event.valueOf(value.asStringValue().toString()));
                }
                else if (key.equalsIgnoreCase("hash") && value.isStringValue()) {
                    messagePackChange.setHash(value.asStringValue().toString());
                }
                else if (key.equalsIgnoreCase("hmrHash") && value.isStringValue()) {
                    messagePackChange.setHMRHash(value.asStringValue().toString());
                }
                else if (key.equalsIgnoreCase("binary") && value.isBooleanValue()) {
                    messagePackChange.setBinary(value.asBooleanValue().getBoolean());
                }
            }

            this.changes.add(messagePackChange);
        }

        return this.changes;
    }

    @Override
    public void processChanges(OutputFileSelector fileSelector) throws IOException {
        if (this.isProcessed)
        {
            throw new RuntimeException("The changes have already been processed");
        }

        for (Change change: this.getChanges())
        {
            // The code consumes no content for other events, so the stream must carry none for
            // them.
            if (!(change.getEvent() == Event.add || change.getEvent() == Event.change))
            {
                continue;
            }

            File file = fileSelector.get(change);
            if (file == null)
            {
                // Skipping the value keeps the stream positioned at the next entry's content.
                this.unpacker.skipValue();
                continue;
            }

            // skipChange comes from PayloadProcessor; when it holds, the incoming content is
            // skipped and the file left as it is.
            if (skipChange(file, change))
            {
                this.unpacker.skipValue();
                continue;
            }

            MessageFormat messageFormat = this.unpacker.getNextFormat();
            if (messageFormat != MessageFormat.BIN8 && messageFormat != MessageFormat.BIN16 && messageFormat != MessageFormat.BIN32)
            {
                throw new RuntimeException("Invalid input stream format while reading " + change.getFile() + ". Expected BIN data, actual: " + messageFormat.name());
            }

            int offset = 0;
            // Opening the stream truncates any existing file before its content is read.
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // The length comes from the BIN header; a zero-length payload leaves an empty
                // file.
                int payloadLength = this.unpacker.unpackBinaryHeader();
                while (offset < payloadLength) {
                    int currentChunkSize = CHUNK_SIZE;
                    if (offset + currentChunkSize > payloadLength)
                    {
                        currentChunkSize = payloadLength - offset;
                    }

                    byte[] arr = new byte[currentChunkSize];
                    this.unpacker.readPayload(arr, 0, arr.length);
                    fos.write(arr, 0, arr.length);
                    offset += currentChunkSize;
                }

                Log.i("UpdaterTask", String.format("Wrote %s %sfile", file.toString(), change.getBinary() ? "binary " : ""));
            } finally {
                fos.flush();
                fos.close();
            }
        }

        // After a complete pass the unpacker is closed and isProcessed blocks any further call.
        this.unpacker.close();
        this.isProcessed = true;
    }

    @Override
    public boolean contentsMatch(File file, Change change) throws IOException {
        String fileHash = PayloadProcessor.calculateMD5(file);
        if (fileHash == null)
        {
            return false;
        }

        if (change instanceof MessagePackChange)
        {
            return fileHash.equalsIgnoreCase(((MessagePackChange) change).getHash());
        }

        return false;
    }

    @Override
    public String getHMRHash() throws IOException {
        for (Change change: getChanges())
        {
            if (!(change instanceof MessagePackChange))
            {
                continue;
            }

            MessagePackChange messagePackChange = (MessagePackChange)change;
            if (messagePackChange.getHMRHash() != null)
            {
                return messagePackChange.getHMRHash();
            }
        }

        return null;
    }

    /**
     * Adds the per-file hash used by contentsMatch and the HMR hash read by getHMRHash.
     */
    private class MessagePackChange extends Change {
        private String hash;
        private String hmrHash;

        public String getHash() {
            return hash;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        public String getHMRHash() {
            return hmrHash;
        }

        public void setHMRHash(String hash) {
            this.hmrHash = hash;
        }
    }
}
