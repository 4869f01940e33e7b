/*
 * Loads the bundled direct client: reads direct/build.json from app assets, checks its identity
 * block against the given version and fixed protocol, channel and navigation values, then loads
 * five named asset files, checking each size and SHA-256 and a running total, and keeps their
 * bytes in memory. It then reads the bundled signed policy and passes it through acceptPolicy,
 * which verifies it via ContentClient, ties its serverId to the bundled release key and saves it
 * in shared preferences when its revision is newer. info rereads and revalidates the saved policy
 * and merges it with the identity rules and the user's own enabled switch.
 */
package cn.fendavex.hxx.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads the verified direct client assets and stores the pinned direct policy. */
final class DirectClient {
  private static final String PREFS = "hxx-direct";
  private final Context context;
  private final ContentClient verifier;
  private final Map<String, byte[]> assets = new HashMap<>();
  /**
   * The manifest's identity object, whose platform must equal the policy serverId and which info
   * returns.
   */
  final JSONObject rules;

  DirectClient(Context context, ContentClient verifier, String version) throws Exception {
    this.context = context;
    this.verifier = verifier;
    JSONObject manifest;
    try (InputStream input = context.getAssets().open("direct/build.json")) {
      manifest = new JSONObject(new String(read(input, 65536), StandardCharsets.UTF_8));
    }
    rules = manifest.getJSONObject("identity");
    if (rules.getInt("protocol") != 1 || !version.equals(rules.getString("version"))
        || !"mobile".equals(rules.getString("channel"))
        || !"mobile-reserved".equals(rules.getString("navigation"))
        || !rules.getString("digest").matches("[a-f0-9]{64}")) {
      throw new IOException("Direct game version mismatch");
    }
    JSONObject files = manifest.getJSONObject("files");
    Set<String> names = new HashSet<>(Arrays.asList("client.js", "authority.js",
        "authority-legacy.js", "codec.js", "direct.css"));
    // The count check plus getJSONObject for every name means files must hold exactly these five
    // keys; a missing name throws from getJSONObject.
    if (files.length() != names.size()) throw new IOException("Direct asset set mismatch");
    int total = 0;
    for (String name : names) {
      JSONObject item = files.getJSONObject(name);
      byte[] bytes;
      try (InputStream input = context.getAssets().open("direct/" + name)) {
        bytes = read(input, 2 * 1024 * 1024);
      }
      total += bytes.length;
      // Each asset is capped at 2 MiB by read and all five together at 4 MiB.
      if (total > 4 * 1024 * 1024 || item.getInt("size") != bytes.length
          || !hash(bytes).equals(item.getString("sha256"))) {
        throw new IOException("Direct asset verification failed");
      }
      assets.put(name, bytes);
    }
    JSONObject signed;
    try (InputStream input = context.getAssets().open("direct/policy.json")) {
      signed = new JSONObject(new String(read(input, 16384), StandardCharsets.UTF_8));
    }
    JSONObject policy = acceptPolicy(context, verifier, signed);
    if (!rules.getString("platform").equals(policy.getString("serverId"))) {
      throw new IOException("Direct platform mismatch");
    }
  }

  /**
   * Throws as soon as the accumulated length would pass max, so a stream of exactly max bytes is
   * still accepted.
   */
  private static byte[] read(InputStream input, int max) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] chunk = new byte[8192];
    for (int size; (size = input.read(chunk)) != -1;) {
      if (output.size() + size > max) throw new IOException("Direct asset limit");
      output.write(chunk, 0, size);
    }
    return output.toByteArray();
  }
  private static String hash(byte[] bytes) throws Exception {
    byte[] value = MessageDigest.getInstance("SHA-256").digest(bytes);
    StringBuilder text = new StringBuilder();
    // Lowercase hex, 64 characters, matching the fingerprint patterns checked elsewhere.
    for (byte item : value) text.append(String.format(Locale.ROOT, "%02x", item & 255));
    return text.toString();
  }

  private static JSONObject validate(ContentClient verifier, JSONObject signed) throws Exception {
    // The serialized signed object is size-checked before any verification work.
    if (signed.toString().length() > 16384) throw new IOException("Direct policy limit");
    JSONObject policy = verifier.verify(signed);
    // The verified policy must hold exactly six keys, with an integral revision from 1 to 2^53-1;
    // revision 2.5 fails because getDouble gives 2.5 while getLong gives 2.
    if (policy.length() != 6 || !"HXX_DIRECT_POLICY_V1".equals(policy.getString("type"))
        || !policy.getString("serverId").matches("[a-f0-9]{64}")
        || !(policy.get("enabled") instanceof Boolean)
        || !(policy.get("revision") instanceof Number)
        || policy.getDouble("revision") != policy.getLong("revision")
        || policy.getLong("revision") < 1 || policy.getLong("revision") > 9007199254740991L
        || !Boolean.FALSE.equals(policy.get("allowRelay"))) {
      throw new IOException("Invalid direct policy");
    }
    JSONArray servers = policy.getJSONArray("iceServers");
    // At most four entries, each an object whose only key is a string urls.
    if (servers.length() > 4) throw new IOException("Direct STUN limit");
    Set<String> seen = new HashSet<>();
    for (int i = 0; i < servers.length(); i++) {
      JSONObject server = servers.getJSONObject(i);
      Object urls = server.get("urls");
      if (server.length() != 1 || !(urls instanceof String)) {
        throw new IOException("Invalid direct STUN server");
      }
      String url = (String) urls;
      // Accepts stun: followed by a hostname or bracketed IPv6 address and an optional port of up
      // to five digits; duplicate URLs are rejected through seen.
      if (url.length() > 256
          || !url.matches("(?i)stun:(?:[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?|\\[[0-9a-f:]+\\])(?::[0-9]{1,5})?")
          || !seen.add(url)) {
        throw new IOException("Invalid direct STUN URL");
      }
      // The regex admits ports such as 0 or 70000, so the range is checked here; a bracketed
      // address without a port ends in ] and does not match.
      Matcher port = Pattern.compile(":([0-9]+)$").matcher(url);
      if (port.find() && (Integer.parseInt(port.group(1)) < 1
          || Integer.parseInt(port.group(1)) > 65535)) {
        throw new IOException("Invalid direct STUN port");
      }
    }
    return policy;
  }

  /** Stores the policy only if its revision is newer than the saved one; otherwise returns the saved policy. */
  static synchronized JSONObject acceptPolicy(Context context, ContentClient verifier,
      JSONObject signed) throws Exception {
    JSONObject policy = validate(verifier, signed);
    // The asset holds base64 text; the SHA-256 of its decoded bytes must equal the policy
    // serverId.
    try (InputStream key = context.getAssets().open("release-key.spki")) {
      if (!hash(Base64.decode(read(key, 16384), Base64.DEFAULT))
          .equals(policy.getString("serverId"))) {
        throw new IOException("Wrong direct platform identity");
      }
    }
    SharedPreferences values = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    long last = values.getLong("revision", 0);
    String previous = values.getString("policy", null);
    // The saved policy is revalidated and must agree with the saved revision and serverId,
    // otherwise this throws instead of overwriting it.
    if (previous != null) {
      JSONObject saved = validate(verifier, new JSONObject(previous));
      if (saved.getLong("revision") != last
          || !saved.getString("serverId").equals(policy.getString("serverId"))) {
        throw new IOException("Damaged direct policy cache");
      }
      // An older incoming revision leaves the saved policy in place.
      if (policy.getLong("revision") < last) return saved;
      if (policy.getLong("revision") == last) {
        // The same revision is accepted only when the signed envelopes carry identical canonical
        // strings.
        if (!new JSONObject(previous).getString("canonical").equals(signed.getString("canonical"))) {
          throw new IOException("Conflicting direct policy revision");
        }
        return saved;
      }
    } else if (last != 0) {
      // A saved revision with no saved policy means the preferences are inconsistent.
      throw new IOException("Missing direct policy cache");
    }
    // commit writes synchronously and returns false on failure, which turns into an exception
    // here.
    if (!values.edit().putLong("revision", policy.getLong("revision"))
        .putString("policy", signed.toString()).commit()) {
      throw new IOException("Direct policy save failed");
    }
    return policy;
  }

  /**
   * Any failure, including no saved policy (the "{}" default fails validation), yields an empty
   * object with no available key.
   */
  synchronized JSONObject info() {
    try {
      SharedPreferences values = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      JSONObject policy = validate(verifier, new JSONObject(values.getString("policy", "{}")));
      if (!rules.getString("platform").equals(policy.getString("serverId"))
          || policy.getLong("revision") != values.getLong("revision", 0)) {
        throw new IOException("Direct policy mismatch");
      }
      // enabled is the user's switch, defaulting to true; permitted is the policy's own flag, and
      // allowRelay is always reported false.
      return new JSONObject().put("available", true)
          .put("enabled", values.getBoolean("enabled", true))
          .put("permitted", policy.getBoolean("enabled")).put("rules", rules)
          .put("iceServers", policy.getJSONArray("iceServers")).put("allowRelay", false);
    } catch (Exception ignored) {
      return new JSONObject();
    }
  }
  static boolean preference(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", true);
  }
  static boolean preference(Context context, boolean enabled) {
    // Returns whether the synchronous commit succeeded.
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).commit();
  }
  /**
   * Returns null for any name outside the five loaded assets.
   */
  byte[] asset(String name) { return assets.get(name); }
}
