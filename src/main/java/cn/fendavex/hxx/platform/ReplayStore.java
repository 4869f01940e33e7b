/*
 * Keeps replays on disk under base/replays, with one folder per replay ID holding match.json
 * metadata and numbered chunk files, and drives all of it through JSON commands given to request.
 * Those commands list valid replays, prune whole folders, write metadata, and write or read single
 * chunks. Each path touched is first checked so that its canonical and absolute forms match. Files
 * are read and written through AtomicFile.
 */
package cn.fendavex.hxx.platform;

import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReplayStore {
    /**
     * Limits for metadata (2 MiB) and decoded chunk data (16 MiB).
     */
    private static final int META_LIMIT = 2 * 1024 * 1024;
    static final int CHUNK_LIMIT = 16 * 1024 * 1024;
    static final int REQUEST_LIMIT = 23 * 1024 * 1024;
    /**
     * Two groups of 1 to 16 lowercase letters or digits joined by '-', for example "abc123-x9"; no
     * dots or slashes, so an ID cannot leave root.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9]{1,16}-[a-z0-9]{1,16}");
    private final File root;

    /**
     * Thrown on its own type so callers can tell low storage apart from other failures.
     */
    static final class LowSpace extends IOException {}

    ReplayStore(File base) throws IOException {
        // root is built from the canonical base, so the later comparisons in verify start from a
        // resolved prefix.
        root = new File(base.getCanonicalFile(), "replays");
    }

    private static boolean valid(String id) {
        return ID.matcher(id).matches();
    }

    private static void verify(File item) throws IOException {
        // The two paths differ when a component such as a symbolic link resolves elsewhere, so
        // such paths are refused.
        if (!item.getCanonicalPath().equals(item.getAbsolutePath())) {
            throw new IOException("Linked replay path");
        }
    }

    private static void directory(File item, boolean allowCreate) throws IOException {
        verify(item);
        if (item.isDirectory()) return;
        // mkdirs can return false when another caller created the directory first, so isDirectory
        // decides whether that counts as failure.
        if ((!allowCreate || !item.mkdirs()) && !item.isDirectory()) {
            throw new IOException("Replay directory unavailable");
        }
    }

    private static byte[] read(File file, int limit) throws IOException {
        verify(file);
        // Checking the size first avoids loading an oversize file; the second check catches a file
        // that grew before being read.
        if (file.length() > limit) throw new IOException("Replay file too large");
        byte[] bytes = new AtomicFile(file).readFully();
        if (bytes.length > limit) throw new IOException("Replay file too large");
        return bytes;
    }

    /**
     * A non-negative prefix is written as one leading byte before body, which is how chunks store
     * their compression flag; metadata passes -1 and gets no prefix.
     */
    private static void write(File file, int prefix, byte[] body)
            throws IOException {
        verify(file);
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = atomic.startWrite();
        try {
            if (prefix >= 0) output.write(prefix);
            output.write(body);
            atomic.finishWrite(output);
        } catch (IOException error) {
            // On failure failWrite abandons this attempt rather than committing a partial file.
            atomic.failWrite(output);
            throw error;
        }
    }

    Object request(String body) throws Exception {
        JSONObject request = new JSONObject(body);
        String action = request.optString("action");
        // root is created, if missing, on every request whatever the action.
        directory(root, true);
        if ("list".equals(action)) {
            JSONArray replays = new JSONArray();
            File[] folders = root.listFiles();
            if (folders != null) {
                for (File folder : folders) {
                    if (!valid(folder.getName())) continue;
                    try {
                        JSONObject metadata = new JSONObject(new String(
                                read(new File(folder, "match.json"), META_LIMIT),
                                StandardCharsets.UTF_8));
                        // Metadata is listed only when its id matches its folder name.
                        if (folder.getName().equals(metadata.optString("id"))) replays.put(metadata);
                    } catch (Exception error) {
                        // A damaged local replay must not block access to healthy ones.
                    }
                }
            }
            return replays;
        }
        if ("prune".equals(action)) {
            JSONArray ids = request.getJSONArray("ids");
            if (ids.length() > 512) throw new IOException("Too many replay IDs");
            // Every ID is checked before any deletion, so a single bad ID deletes nothing.
            for (int index = 0; index < ids.length(); index++) {
                if (!valid(ids.getString(index))) throw new IOException("Invalid replay ID");
            }
            for (int index = 0; index < ids.length(); index++) {
                File folder = new File(root, ids.getString(index));
                verify(folder);
                File[] files = folder.listFiles();
                if (files != null) {
                    for (File child : files) {
                        verify(child);
                        // A failed delete of a file that is already gone is not an error; children
                        // that are non-empty directories make the prune fail.
                        if (!child.delete() && child.exists()) {
                            throw new IOException("Replay deletion failed");
                        }
                    }
                }
                if (!folder.delete() && folder.exists()) {
                    throw new IOException("Replay deletion failed");
                }
            }
            return Boolean.TRUE;
        }
        JSONObject meta = request.optJSONObject("meta");
        // For "meta" the ID comes from the metadata object; every other action takes the top-level
        // id.
        String id = "meta".equals(action) && meta != null ? meta.optString("id")
                : request.optString("id");
        if (!valid(id)) throw new IOException("Invalid replay ID");
        File folder = new File(root, id);
        // Reading a missing replay returns JSON null without creating its folder; the other
        // actions create the folder.
        if ("read".equals(action) && !folder.exists()) return JSONObject.NULL;
        directory(folder, !"read".equals(action));
        if ("meta".equals(action) && meta != null) {
            byte[] bytes = meta.toString().getBytes(StandardCharsets.UTF_8);
            if (bytes.length > META_LIMIT) throw new IOException("Replay metadata too large");
            write(new File(folder, "match.json"), -1, bytes);
            return Boolean.TRUE;
        }
        int index = request.optInt("index", -1);
        // Indexes run from 0 to 19,999 and name files like "7.bin".
        if (index < 0 || index >= 20_000) throw new IOException("Invalid replay index");
        File chunk = new File(folder, index + ".bin");
        if ("chunk".equals(action)) {
            byte[] bytes = Base64.decode(request.getString("encoded"), Base64.NO_WRAP);
            if (bytes.length > CHUNK_LIMIT) throw new IOException("Replay chunk too large");
            // Requires 128 MiB free beyond the chunk itself, so a 16 MiB chunk needs 144 MiB.
            if (folder.getUsableSpace() < bytes.length + 128L * 1024 * 1024) {
                throw new LowSpace();
            }
            // The prefix byte is 1 for compressed data and 0 otherwise.
            write(chunk, request.optBoolean("compressed") ? 1 : 0, bytes);
            return Boolean.TRUE;
        }
        if (!"read".equals(action)) throw new IOException("Unsupported replay command");
        if (!chunk.exists()) return JSONObject.NULL;
        // The limit allows one extra byte for the flag stored ahead of the data.
        byte[] bytes = read(chunk, CHUNK_LIMIT + 1);
        if (bytes.length < 1) throw new IOException("Invalid replay data");
        // compressed is true only when the flag byte is 1, and encoded re-encodes the bytes after
        // the flag without line breaks.
        return new JSONObject()
                .put("compressed", bytes[0] == 1)
                .put("encoded", Base64.encodeToString(
                        bytes, 1, bytes.length - 1, Base64.NO_WRAP));
    }
}
