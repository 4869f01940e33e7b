/*
 * Fetches a server's network status from two directory endpoints, checks each against a fixed
 * server identity and, for directory statuses, a signed publication, then merges both into one
 * decision with candidate server addresses. pair starts both reads on a shared two-thread daemon
 * pool and waits for them up to a common deadline. read does the HTTP fetch, enforces size and
 * deadline limits and runs all validation, handing signature checks to the Verify callback. health
 * checks a nonce-bound readiness proof, wish collects a counter from one or two endpoints, and
 * investigate sends requests without waiting. close stops the pool that pair and investigate
 * submit to, so it must come last.
 */
package cn.fendavex.hxx.platform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class StatusDirectory {
  /**
   * Takes a proof object and returns the object whose fields the callers check next; read uses its
   * result in place of the raw response in proof mode.
   */
  interface Verify { JSONObject run(JSONObject object) throws Exception; }
  /**
   * Every status, signed publication and health proof must carry this value as serverId or it is
   * rejected.
   */
  private final String identity;
  private final Verify verify;
  /**
   * Two threads let both reads of pair run at once; investigate tasks share these threads and may
   * queue behind them.
   */
  private final ExecutorService pool =
      Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "hxx-status");
        thread.setDaemon(true);
        return thread;
      });

  StatusDirectory(String serverId, Verify verifier) {
    identity = serverId;
    verify = verifier;
  }

  JSONObject pair(String base, JSONArray urls, long deadline) throws Exception {
    // The given URLs are used only when there are exactly two; a null or other-sized array falls
    // back to the two fixed paths under base.
    String primary = urls != null && urls.length() == 2
        ? urls.getString(0) : base + "/network-status.json";
    String secondary = urls != null && urls.length() == 2
        ? urls.getString(1) : base + "/network-status-secondary.json";
    Future<JSONObject> a = pool.submit(() -> read(primary, deadline, false));
    Future<JSONObject> b = pool.submit(() -> read(secondary, deadline, false));
    JSONObject one = null, two = null;
    try {
      try {
        // Each wait gets what is left of the deadline, at least 1 ms; a timeout, failed read or
        // rejected status leaves that side null instead of failing the call.
        one = a.get(Math.max(1, deadline - System.currentTimeMillis()),
            TimeUnit.MILLISECONDS);
      } catch (Exception ignored) {}
      try {
        two = b.get(Math.max(1, deadline - System.currentTimeMillis()),
            TimeUnit.MILLISECONDS);
      } catch (Exception ignored) {}
      JSONArray candidates = new JSONArray();
      LinkedHashSet<String> seen = new LinkedHashSet<>();
      JSONArray serverSnapshot = new JSONArray();
      // Per slot, keeps the distinct non-empty addresses with the first status before the second;
      // e.g. [A,B,null] and [A,C,null] give [[A],[B,C],[]].
      for (int slot = 0; slot < 3; slot++) {
        LinkedHashSet<String> serverSeen = new LinkedHashSet<>();
        for (JSONObject status : new JSONObject[]{one, two}) {
          if (status == null) continue;
          String value = slotAddress(status, slot);
          if (value != null && !value.isEmpty()) serverSeen.add(value);
        }
        JSONArray slotValues = new JSONArray();
        for (String value : serverSeen) slotValues.put(value);
        serverSnapshot.put(slotValues);
      }
      // Online statuses contribute candidates before closed ones.
      for (boolean healthyPass : new boolean[]{true, false}) {
        // Within a pass, slots go in order and the first status before the second, and the set
        // keeps first occurrences; e.g. one closed with [A,null,null] and two online with
        // [B,A,null] give candidates B, A.
        for (int slot = 0; slot < 3; slot++) {
          for (JSONObject status : new JSONObject[]{one, two}) {
            if (status == null || "online".equals(status.optString("state")) != healthyPass) continue;
            String value = slotAddress(status, slot);
            if (value != null && !value.isEmpty()) seen.add(value);
          }
        }
      }
      for (String value : seen) candidates.put(value);
      // A missing status or any disagreement between the two counts as a conflict.
      boolean conflict = !(one != null && two != null
          && one.optString("state").equals(two.optString("state"))
          && one.optString("origin").equals(two.optString("origin"))
          && String.valueOf(one.optJSONArray("servers"))
              .equals(String.valueOf(two.optJSONArray("servers")))
          && (!"online".equals(one.optString("state"))
              || one.optString("epoch").equals(two.optString("epoch"))));
      // The first status is returned, enriched, only without conflict, when online and with equal
      // epochs; otherwise a new closed object is built, so two agreeing closed statuses give state
      // closed with conflict false.
      return !conflict && "online".equals(one == null ? "" : one.optString("state"))
          && one != null && two != null
          && one.optString("epoch").equals(two.optString("epoch"))
          ? one.put("candidates", candidates).put("serverSnapshot", serverSnapshot)
          : new JSONObject().put("state", "closed").put("candidates", candidates)
              .put("serverSnapshot", serverSnapshot)
              .put("conflict", conflict)
              .put("unavailable", one == null || two == null);
    } finally {
      // Cancelling interrupts a read still running after its wait timed out, freeing its pool
      // thread.
      a.cancel(true);
      b.cancel(true);
    }
  }

  /**
   * Without a servers array (read strips it from unsigned statuses) the origin stands in for slot
   * 0 and other slots are empty.
   */
  private static String slotAddress(JSONObject status, int slot) throws Exception {
    JSONArray values = status.optJSONArray("servers");
    return values == null ? (slot == 0 ? status.optString("origin", null) : null)
        : (values.isNull(slot) ? null : values.getString(slot));
  }

  boolean health(String base, String nonce, long deadline) throws Exception {
    // In proof mode read returns the Verify result, so the checks below apply to what the verifier
    // returned.
    JSONObject proof = read(base + "/api/network-health?nonce=" + nonce, deadline, true);
    return "HXX_NETWORK_HEALTH_V1".equals(proof.optString("type"))
        && identity.equals(proof.optString("serverId"))
        && nonce.equals(proof.optString("nonce"))
        && proof.optBoolean("ready")
        && proof.getLong("expiresAt") > System.currentTimeMillis()
        && proof.getLong("expiresAt") < System.currentTimeMillis() + 10_000;
  }

  JSONObject wish(String base, JSONArray urls, String groupId) {
    int attempts = urls != null && urls.length() == 2 ? 2 : 1;
    int ok = 0;
    long maximum = 0;
    boolean complete = true;
    for (int slot = 0; slot < attempts; slot++) {
      HttpURLConnection connection = null;
      try {
        // Resolving the absolute path "/interest" keeps only the URL's scheme and authority,
        // replacing any path.
        String path = attempts == 2 ? new URL(new URL(urls.getString(slot)),
            "/interest").toString() : base + "/api/platform/interest";
        connection = (HttpURLConnection) new URL(path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(700);
        connection.setReadTimeout(700);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        URL origin = new URL(path);
        connection.setRequestProperty("Origin",
            origin.getProtocol() + "://" + origin.getAuthority());
        try (OutputStream output = connection.getOutputStream()) {
          output.write(new JSONObject()
              .put("kind", "wishes")
              .put("id", groupId)
              .toString().getBytes(StandardCharsets.UTF_8));
        }
        // continue still runs finally, so the connection is disconnected; the endpoint just does
        // not count toward ok.
        if (connection.getResponseCode() != 200) continue;
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        try (InputStream input = connection.getInputStream()) {
          byte[] bytes = new byte[512];
          int read;
          while ((read = input.read(bytes)) != -1) {
            if (response.size() + read > 2048) throw new IOException("Counter size");
            response.write(bytes, 0, read);
          }
        }
        JSONObject body = new JSONObject(
            new String(response.toByteArray(), StandardCharsets.UTF_8));
        long count = body.getLong("wishes");
        if (count < 0) throw new IOException("Invalid count");
        maximum = Math.max(maximum, count);
        // A reply without "complete" counts as complete.
        complete &= body.optBoolean("complete", true);
        ok++;
      } catch (Exception ignored) {
        // A failing endpoint is skipped.
      } finally {
        if (connection != null) connection.disconnect();
      }
    }
    try {
      // Highest count seen, complete only if every attempt answered and none was incomplete; e.g.
      // 5 (complete) and 7 (incomplete) give 7, false, one reply of 5 out of two attempts gives 5,
      // false, and no reply gives null.
      return ok == 0 ? null
          : new JSONObject().put("wishes", maximum).put("complete", ok == attempts && complete);
    } catch (Exception ignored) {
      return null;
    }
  }

  void investigate(String base, JSONArray urls) {
    // Always two targets: the two URLs resolved to "/investigate", or base with node a and b; a
    // slot whose URL cannot be built is skipped.
    for (int slot = 0; slot < 2; slot++) {
      String path;
      try {
        path = urls != null && urls.length() == 2 ? new URL(new URL(urls.getString(slot)),
            "/investigate").toString() : base + "/api/directory/investigate?node="
            + (slot == 0 ? "a" : "b");
      } catch (Exception ignored) {
        continue;
      }
      // Tasks are never awaited, so the method returns at once and any failure is dropped.
      pool.submit(() -> {
        HttpURLConnection connection = null;
        try {
          connection = (HttpURLConnection) new URL(path).openConnection();
          connection.setInstanceFollowRedirects(false);
          connection.setConnectTimeout(1_500);
          connection.setReadTimeout(1_500);
          connection.setRequestMethod("POST");
          connection.setDoOutput(true);
          connection.setRequestProperty("Content-Type", "application/json");
          try (OutputStream output = connection.getOutputStream()) {
            output.write("{}".getBytes(StandardCharsets.UTF_8));
          }
          connection.getResponseCode();
        } catch (Exception ignored) {
        } finally {
          if (connection != null) connection.disconnect();
        }
      });
    }
  }

  void close() {
    // Interrupts running reads and drops queued tasks; afterwards the pool rejects submissions, so
    // pair and investigate throw.
    pool.shutdownNow();
  }

  private JSONObject read(String path, long deadline, boolean proof) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
    // A 3xx reply is not followed and fails the 200 check below.
    connection.setInstanceFollowRedirects(false);
    // The 1 ms floor matters because HttpURLConnection treats a timeout of 0 as no timeout.
    int remaining = (int) Math.max(1, deadline - System.currentTimeMillis());
    connection.setConnectTimeout(remaining);
    connection.setReadTimeout(remaining);
    try {
      if (connection.getResponseCode() != 200) throw new IOException("Status unavailable");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] data = new byte[1_024];
      try (InputStream input = connection.getInputStream()) {
        int read;
        while ((read = input.read(data)) != -1) {
          // Checked per chunk, so a slow trickle is cut off at the deadline even when each socket
          // read returns in time.
          if (System.currentTimeMillis() >= deadline || out.size() + read > 8_192)
            throw new IOException("Status limit");
          out.write(data, 0, read);
        }
      }
      JSONObject value = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
      if (proof) return verify.run(value);
      if (!"HXX_NETWORK_STATUS_V1".equals(value.optString("type"))
          || !identity.equals(value.optString("serverId"))
          || !Arrays.asList("online", "closed").contains(value.optString("state")))
        throw new IOException("Wrong directory identity");
      // After this check the next condition holds exactly when the directory flag is false; such a
      // status loses its servers, so only a signed publication can supply slots.
      if (value.optBoolean("directory") && value.optJSONObject("proof") == null)
        throw new IOException("Directory proof missing");
      if (!value.optBoolean("directory") || value.optJSONObject("proof") == null) {
        value.remove("servers");
        return value;
      }
      JSONObject signed = verify.run(value.getJSONObject("proof"));
      JSONArray statusOrigins = signed.getJSONArray("origins");
      boolean declared = false;
      for (int index = 0; index < statusOrigins.length(); index++)
        if (statusOrigins.getString(index).equals(value.optString("origin"))) declared = true;
      boolean publishV1 = "HXX_DIRECTORY_PUBLISH_V1".equals(signed.optString("type"));
      boolean publishV2 = "HXX_DIRECTORY_PUBLISH_V2".equals(signed.optString("type"));
      // Only V1 publications have their expiry enforced; an online status also needs an online
      // publication listing its own origin, while a closed one skips that.
      if ((!publishV1 && !publishV2)
          || !identity.equals(signed.optString("serverId"))
          || publishV1 && signed.getLong("expiresAt") <= System.currentTimeMillis()
          || "online".equals(value.optString("state"))
          && (!"online".equals(signed.optString("state"))
          || !declared))
        throw new IOException("Invalid status proof");
      JSONArray servers = signed.optJSONArray("servers");
      // A publication without servers yields three slots holding the first signed origin, or null
      // if none, in slot 0.
      if (servers == null)
        servers = new JSONArray()
            .put(statusOrigins.length() > 0 ? statusOrigins.get(0) : JSONObject.NULL)
            .put(JSONObject.NULL).put(JSONObject.NULL);
      if (servers.length() != 3) throw new IOException("Invalid server slots");
      for (int slot = 0; slot < 3; slot++) {
        if (!servers.isNull(slot)) {
          URL origin = new URL(servers.getString(slot));
          if (origin.getUserInfo() != null || !Arrays.asList("http", "https")
              .contains(origin.getProtocol()) || !(origin.getProtocol() + "://"
              + origin.getAuthority()).equals(servers.getString(slot)))
            throw new IOException("Invalid server origin");
        }
      }
      // For an online status, a role of 0 to 2 puts the status's own origin into that slot,
      // overriding the signed value.
      int slot = signed.optInt("automaticRole", -1);
      if ("online".equals(value.optString("state")) && slot >= 0 && slot < 3)
        servers.put(slot, value.getString("origin"));
      // getString throws when the publication has no epoch, failing the whole read.
      return value.put("servers", servers).put("epoch", signed.getString("epoch"));
    } finally {
      connection.disconnect();
    }
  }
}
