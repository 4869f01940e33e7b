/*
 * Hands out leases on per-fingerprint subdirectories of a cache root, counting open leases per
 * directory in a static map guarded by the class lock. acquire creates the root and the
 * fingerprint directory, rejects either when its real path differs from the expected one, and
 * increments that directory's count. Lease.verified writes a properties marker by temporary file
 * and atomic move, then prunes other verified directories, keeping the current one, the most
 * recently verified other one and any still leased. close decrements the count once per lease.
 */
package cn.fendavex.hxx.platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/** Cache of content directories keyed by fingerprint, marked once their content has been verified. */
final class ContentCache {
  /**
   * Written into every marker and required on read, so a marker with another kind counts as
   * unverified.
   */
  private static final String KIND = "hxx-verified-content-v1";
  private static final String MARKER = ".hxx-verified-cache.properties";
  private static final Map<String, Integer> active = new HashMap<>();

  static synchronized Lease acquire(File cache, String fingerprint) throws IOException {
    if (!fingerprint.matches("[a-f0-9]{64}")) throw new IOException("Invalid content fingerprint");
    File absolute = cache.getAbsoluteFile();
    // The parent is resolved to its real path first, so the later real-path comparison can only
    // fail when the root entry itself is a link.
    File root = new File(absolute.getParentFile().toPath().toRealPath().toFile(), absolute.getName());
    root.mkdirs();
    if (!root.isDirectory() || !root.toPath().toRealPath().toFile().equals(root)) {
      throw new IOException("Linked content cache rejected");
    }
    File dir = new File(root, fingerprint);
    dir.mkdirs();
    if (!dir.isDirectory() || !dir.toPath().toRealPath().toFile().equals(dir)) {
      throw new IOException("Linked content directory rejected");
    }
    String key = dir.getAbsolutePath();
    // Two acquires of one directory give a count of 2; after one close it is 1 and prune still
    // skips the directory.
    active.put(key, active.getOrDefault(key, 0) + 1);
    return new Lease(root, dir);
  }

  /**
   * Returns the marker's stored time in milliseconds, or -1 for any failure: not a directory, a
   * canonical mismatch, a missing marker, one over 64 KiB, the wrong kind or fingerprint, or a
   * number that does not parse.
   */
  private static long verifiedAt(File dir) {
    try {
      if (!dir.isDirectory() || !dir.getCanonicalFile().equals(dir)) return -1;
      File marker = new File(dir, MARKER);
      if (!marker.isFile() || marker.length() > 65536
          || !marker.getCanonicalFile().equals(marker)) {
        return -1;
      }
      Properties values = new Properties();
      try (InputStream input = new FileInputStream(marker)) {
        values.load(input);
      }
      return KIND.equals(values.getProperty("kind"))
          && dir.getName().equals(values.getProperty("fingerprint"))
          ? Long.parseLong(values.getProperty("verifiedAt", "-1")) : -1;
    } catch (Exception ignored) {
      return -1;
    }
  }

  private static void prune(File root, File current) {
    File[] children = root.listFiles();
    if (children == null) return;
    List<File> verified = new ArrayList<>();
    Map<File, Long> stamps = new HashMap<>();
    for (File child : children) {
      if (!child.getName().matches("[a-f0-9]{64}")) continue;
      long stamp = verifiedAt(child);
      if (stamp < 0) continue;
      verified.add(child);
      stamps.put(child, stamp);
    }
    // Newest verification first.
    verified.sort((left, right) -> Long.compare(stamps.get(right), stamps.get(left)));
    File previous = null;
    // previous is the newest verified directory other than the current one, kept as a fallback.
    for (File item : verified) if (!item.equals(current)) { previous = item; break; }
    for (File item : verified) {
      // With stamps A=300 (current), B=200, C=100 and D=50 where D is leased, A, B and D are kept
      // and only C is removed.
      if (item.equals(current) || item.equals(previous) || active.containsKey(item.getAbsolutePath())) {
        continue;
      }
      try { removeTree(item); } catch (IOException ignored) {
        // Directories that cannot be removed are skipped.
      }
    }
  }

  private static void removeTree(File item) throws IOException {
    // Recurses only into a directory whose canonical path equals its own path; a link is deleted
    // as an entry without following it.
    if (item.getCanonicalFile().equals(item) && item.isDirectory()) {
      File[] children = item.listFiles();
      if (children == null) throw new IOException("Cannot read stale content directory");
      for (File child : children) removeTree(child);
    }
    if (item.exists() && !item.delete()) throw new IOException("Cannot remove stale content file");
  }

  static final class Lease implements AutoCloseable {
    private final File root;
    final File directory;
    private boolean closed;

    Lease(File root, File directory) {
      this.root = root;
      this.directory = directory;
    }

    void verified() throws IOException {
      synchronized (ContentCache.class) {
        if (closed) throw new IOException("Content lease closed");
        Properties values = new Properties();
        values.setProperty("kind", KIND);
        values.setProperty("fingerprint", directory.getName());
        values.setProperty("verifiedAt", Long.toString(System.currentTimeMillis()));
        // The marker is written under a random name and moved over the real one, so readers see
        // either the whole old marker or the whole new one.
        File temporary = new File(directory, MARKER + "." + UUID.randomUUID() + ".tmp");
        try (OutputStream output = new FileOutputStream(temporary)) {
          values.store(output, null);
          output.close();
          Files.move(temporary.toPath(), new File(directory, MARKER).toPath(),
              StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
          // After a successful move the temporary file no longer exists; on failure this removes
          // the partial file.
          temporary.delete();
        }
        // Pruning runs after the marker is written, so the current directory is itself counted as
        // verified.
        prune(root, directory);
      }
    }

    @Override public void close() {
      synchronized (ContentCache.class) {
        // A second close returns here, so each lease decrements the count at most once.
        if (closed) return;
        closed = true;
        String key = directory.getAbsolutePath();
        int remaining = active.getOrDefault(key, 0) - 1;
        // The entry is removed at zero so that containsKey in prune reports only directories with
        // open leases.
        if (remaining <= 0) active.remove(key); else active.put(key, remaining);
      }
    }
  }
}
