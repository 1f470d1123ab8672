/*
 * Applies incoming file changes to the app folder under the context's files directory and decides
 * how the running app must pick them up. cleanApplyChanges deletes local files the payload does
 * not name and then writes the payload through PayloadProcessor.processChanges, which asks an
 * OutputFileSelector for each destination; applyChanges writes and deletes without that cleanup. A
 * caller then uses restart, which first tries a soft reload over a local socket and falls back to
 * a cold restart that kills the process. Both selectors canonicalise each destination and reject
 * any path not strictly inside the app folder.
 */
package com.pelmeria.playlivesync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;

class AppUpdater {
    private final Context context;
    /**
     * Changed files with these extensions, compared case-insensitively, force a full restart
     * instead of a reload; any other extension, including none, counts as partial.
     */
    private final List<String> restartExtensions = new ArrayList<String>(Arrays.asList("js", "json", "ttf", "otf"));

    AppUpdater(Context context) {
        this.context = context;
    }

    /**
     * Returns none when nothing counted was deleted or selected, partial when only non-restart
     * files were touched, and full once any counted deleted or written file has a restart
     * extension.
     */
    RestartType cleanApplyChanges(final PayloadProcessor payloadProcessor, final boolean shouldSkipCleanUp, boolean hmr) throws Exception {
        // A one-element array, so the anonymous selector below can update the result even though
        // captured locals must be effectively final.
        final RestartType[] restartType = new RestartType[] { RestartType.none };
        final String currentAppPath = this.getAppFolder();
        // These names are matched at any depth and case-insensitively, so every tns_modules or
        // node_modules folder in the tree is neither listed nor deleted.
        List<String> ignoredFolders = Arrays.asList("tns_modules", "node_modules");
        // The listing is taken before any change is written, so freshly written files never become
        // deletion candidates.
        List<File> allFiles = this.getFiles(new File(currentAppPath), ignoredFolders);

        String hmrFileNameHash = null;
        if (hmr) {
            hmrFileNameHash = payloadProcessor.getHMRHash();
        }
        // Example: hash "abc" gives "/abc.hot-update.json", which is compared with endsWith
        // against the lowercased path below.
        String hmrFileName = hmrFileNameHash != null ? String.format("/%s.hot-update.json", hmrFileNameHash) : null;
        List<Change> changes = payloadProcessor.getChanges();
        boolean isSameHMRHash = false;
        // when the existing hot update file for the current HMR hash is empty,
        // a change to bundle.js does not affect the restart type

        if (!shouldSkipCleanUp) {
            for (File oldFile : allFiles) {
                // Files named in the payload, after .android mapping, are kept because they are
                // about to be overwritten.
                if (containsFile(oldFile, changes)) {
                    continue;
                }

                String filePath = oldFile.toString().toLowerCase();
                // Stale hot-update files of any hash are deleted without raising the restart type;
                // only the file for the current hash is checked for emptiness first.
                if (hmr && (filePath.endsWith(".hot-update.json") || filePath.endsWith(".hot-update.js"))) {
                    if (hmrFileName != null && filePath.endsWith(hmrFileName)) {
                        isSameHMRHash = oldFile.length() == 0;
                    }
                    oldFile.delete();
                    continue;
                }

                // Deleting any other file counts as a change, e.g. removing styles.css yields
                // partial and removing main.js yields full.
                restartType[0] = getRestartTypeByFileName(oldFile.toString(), restartType[0]);

                oldFile.delete();
            }
        }

        // Copied into a final local so the anonymous selector can read it.
        final boolean hasMatchingHash = isSameHMRHash;
        // Returning null from the selector makes the processor skip that entry's content.
        payloadProcessor.processChanges(new OutputFileSelector() {
            @Override
            public File get(Change change) {

                //normalize backslashes in the path to forward slashes
                File file = new File(joinPath(currentAppPath, change.getFile()).replaceAll("\\\\", "/"));

                // The canonical comparison rejects entries such as "../x" that would escape the
                // app folder.
                if (!isInsideFolder(file, currentAppPath)) {
                    Log.e("UpdaterTask", "File is outside of the app folder " + change.getFile());
                    return null;
                }

                File parentDirectory = file.getParentFile();
                if (!parentDirectory.exists()) {
                    if (!parentDirectory.mkdirs()) {
                        Log.e("UpdaterTask", "Unable to create folder " + parentDirectory.toString());
                        return null;
                    }
                }

                // Remapping happens after the folder check, so it only renames within an already
                // validated directory.
                file = getActualFilename(file);

                if (!hasMatchingHash || !change.getFile().equalsIgnoreCase("bundle.js")) {
                    // The type is computed from the name as sent, before remapping, so
                    // "main.android.js" still yields full through its js extension.
                    restartType[0] = getRestartTypeByFileName(change.getFile(), restartType[0]);
                }

                return file;
            }
        });

        return restartType[0];
    }

    /**
     * Unlike cleanApplyChanges, this removes nothing on its own and reports no restart type;
     * deletions happen only for unlink and unlinkDir entries passed to the selector.
     */
    void applyChanges(PayloadProcessor payloadProcessor) throws IOException {
        final String currentAppPath = this.getAppFolder();
        payloadProcessor.processChanges(new OutputFileSelector() {
            @Override
            public File get(Change change) {

                //normalize backslashes in the path to forward slashes
                File file = new File(joinPath(currentAppPath, change.getFile()).replaceAll("\\\\", "/"));

                if (!isInsideFolder(file, currentAppPath)) {
                    Log.e("UpdaterTask", "File is outside of the app folder " + change.getFile());
                    return null;
                }

                // Parent folders are created only for entries that receive content, so deletions
                // never create directories.
                if (change.getEvent() == Event.add || change.getEvent() == Event.change) {
                    File parentDirectory = file.getParentFile();
                    if (!parentDirectory.exists()) {
                        if (!parentDirectory.mkdirs()) {
                            Log.e("UpdaterTask", "Unable to create folder " + parentDirectory.toString());
                            return null;
                        }
                    }
                }

                if (change.getEvent() == Event.add || change.getEvent() == Event.change) {
                    file = getActualFilename(file);
                } else if (change.getEvent() == Event.unlinkDir) {
                    if (file.exists() && file.isDirectory()) {
                        // A null ignore list protects nothing, so the whole subtree is removed.
                        deleteRecursive(file, null);
                    }

                } else if (change.getEvent() == Event.unlink) {
                    if (file.exists() && !file.delete()) {
                        Log.e("UpdaterTask", "Unable to delete file " + file.toString());
                    }
                }

                // The file is returned for deletions as well; by then the deletion has already
                // happened here.
                return file;
            }
        });
    }

    /**
     * Attempts a soft reload unless some change needs a full restart; with the check skipped or an
     * empty change list, a reload is attempted first.
     */
    void restart(List<Change> changes, boolean shouldSkipCheckingForChanges, String appScheme) {
        boolean reloaded = true;

        if (!shouldSkipCheckingForChanges) {
            // The first change with a restart extension, or any removed css file, ends the scan;
            // e.g. [app.css changed, main.js changed] stops at main.js with a full restart.
            for(Change change : changes) {
                String extension = getFileExtension(change.getFile());

                if (shouldRestart(extension)) {
                    Log.i("UpdaterTask", "Will perform full restart.");
                    reloaded = false;
                    break;
                } else if ("css".equalsIgnoreCase(extension) && change.getEvent() == Event.unlink) {
                    Log.i("UpdaterTask","" + change.getFile() + " has been removed => will perform full restart.");
                    reloaded = false;
                    break;
                } else {
                    reloaded = true;
                }
            }
        }

        // A reload that fails or is refused still ends in a cold restart.
        if (!reloaded || !this.reloadApp()) {
            this.restartApp(appScheme);
        }
    }

    void restartApp(String appScheme) {
        Log.i("UpdaterTask", String.format("Restarting app with app scheme %s", appScheme));

        //Cold restart the app
        Intent i = Intent.makeRestartActivityTask(new Intent(context, NativeScriptActivity.class).getComponent());
        // NativeScriptActivity reads the host "restart" of this data URI as a restart and does not
        // report a connection for it.
        i.setData(Uri.parse(String.format("%s://restart", appScheme))
                .buildUpon()
                .build());
        if (context instanceof  Activity) {
            Log.i("UpdaterTask", "Finishing current activity");
            ((Activity) context).finish();
        }

        // The new task must be started before the kill, because killProcess on its own pid ends
        // this process and nothing after it runs.
        context.startActivity(i);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Waits 500 ms, 1000 ms, 1500 ms and so on after each failed attempt, including the last;
     * maxTries 3 can wait 3 s in total, 0 or less does nothing, and interrupts are swallowed.
     */
    void reloadAppWithRetries(int maxTries) {
        for (int i = 0; i < maxTries; i++) {
            if (reloadApp()) {
                return;
            }

            try {
                Thread.sleep((i + 1) * 500);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the contents of <app
     * folder>/tns_modules/nativescript-play-livesync/app-package.json, or null when it does not
     * exist or reading fails.
     */
    String readAppPackageJson() {
        try {
            String stringPath = joinPath(this.getAppFolder(), "tns_modules");
            stringPath = joinPath(stringPath, "nativescript-play-livesync");
            File file = new File(joinPath(stringPath, "app-package.json"));

            if (!file.exists()) {
                return null;
            }

            FileInputStream stream = new FileInputStream(file);
            String json = PayloadProcessor.readStream(stream);
            stream.close();
            return json;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns true only when the running app answers with 2 in its first byte or ends the stream
     * without answering; any exception, including a failed connect or the 10 s read timeout, gives
     * false.
     */
    private boolean reloadApp() {
        try {
            Log.i("UpdaterTask", "Reloading current view");
            // The one-argument LocalSocketAddress uses the abstract namespace, so the peer must
            // listen there on "<package>-livesync".
            LocalSocketAddress sockAddr = new LocalSocketAddress(this.context.getPackageName() + "-livesync");
            LocalSocket socket = new LocalSocket();

            try {
                socket.connect(sockAddr);
                socket.setSoTimeout(10000);

                OutputStream outputStream = socket.getOutputStream();
                InputStream inputStream = socket.getInputStream();

                byte[] data = new byte[] { (byte)'9' };
                byte[] salt = new byte[32];
                byte[] force = new byte[] { 0x01 };

                new Random().nextBytes(salt);

                // len is 1 + 32 + 1 = 34; the request is those 34 bytes followed by their 16-byte
                // MD5 digest, 50 bytes in all.
                int len = data.length + salt.length + force.length;
                byte[] request = new byte[len + 16];
                System.arraycopy(data, 0, request, 0, data.length);
                System.arraycopy(salt, 0, request, data.length, salt.length);
                System.arraycopy(force, 0, request, data.length + salt.length, force.length);

                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(request, 0, len);
                byte[] hash = digest.digest();
                System.arraycopy(hash, 0, request, len, hash.length);

                // discard the socket hello
                byte[] response = new byte[1000];
                // This read blocks until the peer sends something, so the request is written only
                // after the peer has spoken first.
                inputStream.read(response);

                outputStream.write(request);
                outputStream.flush();

                int readCount = inputStream.read(response);
                // End of stream (-1) or an empty read is taken as success.
                if (readCount <= 0) {
                    return true;
                }
                return response[0] == 2;
            } finally {
                socket.close();
            }
        } catch (Exception e) {
            Log.e("UpdaterTask", "exception", e);
        }

        return false;
    }

    /**
     * Only escalates: a restart extension gives full, full stays full, anything else gives
     * partial, e.g. (app.css, none) gives partial and (app.css, full) gives full.
     */
    private RestartType getRestartTypeByFileName(String file, RestartType restartType) {
        String extension = getFileExtension(file);
        if (shouldRestart(extension)) {
            return RestartType.full;
        }

        if (restartType == RestartType.full) {
            return restartType;
        }

        return RestartType.partial;
    }

    private String getAppFolder() throws IOException {
        // Canonical, so it lines up with the canonical paths compared in isInsideFolder and the
        // URIs relativized in containsFile.
        return context.getFilesDir().getCanonicalPath() + "/app";
    }

    private boolean isInsideFolder(File file, String folder) {
        try {
            String basePath = new File(folder).getCanonicalPath();
            String targetPath = file.getCanonicalPath();
            // Appending the separator stops "/files/app2/x" from matching "/files/app" and rejects
            // the folder itself; an IOException also rejects the file.
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private String joinPath(String path1, String path2) {
        File file1 = new File(path1);
        File file2 = new File(file1, path2);
        return file2.getPath();
    }

    /**
     * Ignored folders are deleted without descending into them, so that delete succeeds only when
     * they are empty.
     */
    private void deleteRecursive(File fileOrDirectory, List<String> ignoredFolders) {

        if (fileOrDirectory.isDirectory() && !containsCaseInsensitive(ignoredFolders, fileOrDirectory.getName())) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child, ignoredFolders);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * "main.android.js" loses its extension to "main.android", which ends with ".android", drops
     * those 8 characters to "main" and gets "js" back, giving "main.js"; names like "main.ios.js"
     * or "main.js" come back unchanged.
     */
    private File getActualFilename(File file) {
        String filenameWithExtension = file.getName();
        String filename = filenameWithExtension.replaceFirst("[.][^.]+$", "");
        if (filename.toLowerCase().endsWith(".android")) {
            filename = filename.substring(0, filename.length() - 8);
            filename = String.format("%s.%s", filename, this.getFileExtension(file.toString()));

            String path = file.getParent();
            file = new File(path, filename);
        }

        return file;
    }

    /**
     * Relativizing against the app folder URI gives a forward-slash path such as "views/home.xml",
     * compared case-insensitively with each change's mapped, slash-normalised name.
     */
    private boolean containsFile(File oldFile, List<Change> changes) throws IOException {
        String currentAppPath = this.getAppFolder();

        for(Change change : changes) {
            File appFolder = new File(currentAppPath);
            String relativePath = appFolder.toURI().relativize(oldFile.toURI()).getPath();

            String changeFile = getActualFilename(new File(change.getFile())).getPath().replaceAll("\\\\", "/");
            if (changeFile.equalsIgnoreCase(relativePath)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Breadth-first walk that returns only non-directory entries; a missing root gives an empty
     * list, and an ignored name hides files as well as folders.
     */
    private List<File> getFiles(File rootFolder, List<String> ignoredFolders) {
        List<File> files = new ArrayList<File>();
        Queue<File> directories = new LinkedList<File>();

        if(!rootFolder.exists()) {
            return files;
        }

        directories.addAll(Arrays.asList(rootFolder.listFiles()));
        while (!directories.isEmpty()) {
            File file = directories.remove();
            if (!containsCaseInsensitive(ignoredFolders, file.getName())) {
                if (file.isDirectory()) {
                    directories.addAll(Arrays.asList(file.listFiles()));
                } else {
                    files.add(file);
                }
            }
        }

        return files;
    }

    /**
     * Takes the text after the last dot in the string, or "" when there is no dot or it is the
     * first character, e.g. "app.css" gives "css" and ".gitignore" gives "".
     */
    private String getFileExtension(String file) {
        String extension = "";
        int pos = file.lastIndexOf('.');
        if (pos > 0) {
            extension = file.substring(pos + 1);
        }

        return extension;
    }

    /**
     * A null or empty list matches nothing, which deleteRecursive relies on when passed null.
     */
    private boolean containsCaseInsensitive(List<String> strings, String search) {
        boolean result = false;
        if (strings == null || strings.size() < 1) {
            return result;
        }

        for(String src : strings) {
            if(src != null && src.equalsIgnoreCase(search)) {
                result = true;
                break;
            }
        }

        return result;
    }

    private boolean shouldRestart(String extension) {
        for(String restartExtension : this.restartExtensions) {
            if (restartExtension.equalsIgnoreCase(extension)) {
                return true;
            }
        }

        return false;
    }
}
