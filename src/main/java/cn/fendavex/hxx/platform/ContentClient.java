package cn.fendavex.hxx.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContentClient {
    interface Progress {
        void update(int completed, int total);
    }

    private final Context context;
    private final JSONObject config;
    private final PublicKey key;
    private final String serverId;
    private final StatusDirectory directory;
    private List<String> statusCandidates = new ArrayList<>();
    private int savedChecks = 0;
    private final ArrayList<String> retryOrigins = new ArrayList<>();
    private int networkFailures;

    ContentClient(Context context) throws Exception {
        this.context = context;
        try (InputStream input = context.getAssets().open("client.json")) {
            config = new JSONObject(new String(read(input, 65536), StandardCharsets.UTF_8));
        }
        try (InputStream input = context.getAssets().open("release-key.spki")) {
            byte[] encoded = Base64.decode(read(input, 16384), Base64.DEFAULT);
            key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
        }
        serverId = hash(key.getEncoded());
        directory = new StatusDirectory(serverId, this::verify);
        String saved = context.getSharedPreferences("hxx-network", Context.MODE_PRIVATE)
                .getString("connections", null);
        if (saved != null) {
            JSONObject settings = new JSONObject(saved);
            config.put("endpoints", settings.getJSONArray("endpoints"));
            config.put("statusPages", settings.getJSONArray("statusPages"));
        } else if (config.optJSONArray("lanStatusPages") != null
                && config.getJSONArray("lanStatusPages").length() == 2) {
            config.put("statusPages", config.getJSONArray("lanStatusPages"));
        }
    }

    JSONObject connectionSettings() throws Exception {
        return new JSONObject().put("mode", "lan")
                .put("endpoints", config.getJSONArray("endpoints"))
                .put("statusPages", config.optJSONArray("statusPages"));
    }

    void saveConnections(String input) throws Exception {
        if (input == null || input.length() > 8192) throw new IOException("Connection settings limit");
        JSONObject settings = new JSONObject(input);
        if (settings.has("canonical")) {
            JSONObject signed = verify(settings);
            if (!"HXX_CONNECTION_CONFIG_V1".equals(signed.optString("type"))
                    || !serverId.equals(signed.optString("serverId")))
                throw new IOException("Wrong connection configuration identity");
            settings = signed;
        }
        if (!"lan".equals(settings.optString("mode"))) throw new IOException("LAN settings required");
        JSONArray endpoints = settings.getJSONArray("endpoints");
        JSONArray statuses = settings.getJSONArray("statusPages");
        if (endpoints.length() > 8 || (statuses.length() != 0 && statuses.length() != 2))
            throw new IOException("Invalid connection address count");
        for (int i = 0; i < endpoints.length(); i++) {
            connectionOrigin(endpoints.getString(i), 18770);
        }
        for (int i = 0; i < statuses.length(); i++) {
            URL url = new URL(statuses.getString(i));
            if (url.getQuery() != null || url.getRef() != null
                    || !Arrays.asList("/status", "/network-status.json", "/network-status-secondary.json").contains(url.getPath())
                    || !Arrays.asList(18770, 18778, 18779).contains(url.getPort()))
                throw new IOException("Invalid twin status URL");
            connectionOrigin(url.getProtocol() + "://" + url.getAuthority(), url.getPort());
        }
        if (statuses.length() == 2 && statuses.getString(0).equals(statuses.getString(1)))
            throw new IOException("Twin addresses must differ");
        if (statuses.length() == 0 && endpoints.length() > 0) {
            ArrayList<String> origins = new ArrayList<>();
            for (int i = 0; i < endpoints.length(); i++) origins.add(endpoint(endpoints.getString(i)));
            if (tryOrigins(origins, System.currentTimeMillis() + 2000) == null)
                throw new IOException("Server verification failed");
        }
        if (statuses.length() > 0) {
            String target = endpoints.length() > 0
                    ? endpoint(endpoints.getString(0))
                    : new URL(statuses.getString(0)).getProtocol()
                        + "://" + new URL(statuses.getString(0)).getAuthority();
            JSONObject twin = directory.pair(target, statuses, System.currentTimeMillis() + 2000);
            ArrayList<String> twinRetries = new ArrayList<>();
            JSONArray candidates = twin.getJSONArray("candidates");
            for (int i = 0; i < candidates.length(); i++) twinRetries.add(candidates.getString(i));
            if (twin.optBoolean("unavailable")
                    || tryOrigins(twinRetries, System.currentTimeMillis() + 2000) == null)
                throw new IOException("Connection identity or health check failed; previous settings retained");
        }
        SharedPreferences preferences = context.getSharedPreferences("hxx-network", Context.MODE_PRIVATE);
        JSONObject normalized = new JSONObject().put("mode", "lan").put("endpoints", endpoints).put("statusPages", statuses);
        if (!preferences.edit().putString("connections-before", preferences.getString("connections", connectionSettings().toString()))
                .putString("connections", normalized.toString()).commit())
            throw new IOException("Cannot persist connection settings");
        config.put("endpoints", endpoints);
        config.put("statusPages", statuses);
    }

    private static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[32768];
        for (int count; (count = input.read(buffer)) != -1;) {
            if (output.size() + count > limit) throw new IOException("Response size limit exceeded");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    private static String hash(byte[] value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
        StringBuilder output = new StringBuilder();
        for (byte item : digest) output.append(String.format(Locale.ROOT, "%02x", item & 255));
        return output.toString();
    }

    private static String nonce() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder output = new StringBuilder();
        for (byte item : bytes) output.append(String.format(Locale.ROOT, "%02x", item & 255));
        return output.toString();
    }

    JSONObject verify(JSONObject bundle) throws Exception {
        String canonical = bundle.getString("canonical");
        byte[] raw = Base64.decode(bundle.getString("signature"), Base64.DEFAULT);
        if (raw.length != 64) throw new IOException("Invalid signature length");
        // Re-encode the raw r||s signature as DER for the JCA verifier.
        byte[] r = new BigInteger(1, Arrays.copyOfRange(raw, 0, 32)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(raw, 32, 64)).toByteArray();
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        der.write(0x30);
        der.write(r.length + s.length + 4);
        der.write(0x02);
        der.write(r.length);
        der.write(r);
        der.write(0x02);
        der.write(s.length);
        der.write(s);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(key);
        signature.update(canonical.getBytes(StandardCharsets.UTF_8));
        if (!signature.verify(der.toByteArray())) {
            throw new IOException("Server signature does not match this terminal");
        }
        return new JSONObject(canonical);
    }

    private String endpoint(String value) throws Exception {
        URI uri = new URI(value);
        String scheme = uri.getScheme();
        if (uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null
                || uri.getFragment() != null
                || (uri.getPath() != null && !uri.getPath().isEmpty() && !"/".equals(uri.getPath()))
                || (!"http".equals(scheme) && !"https".equals(scheme))) {
            throw new IOException("Invalid server address");
        }
        if ("http".equals(scheme)) {
            InetAddress address = InetAddress.getByName(uri.getHost());
            if (!config.optBoolean("allowLanHTTP", false)
                    || (!address.isLoopbackAddress() && !address.isSiteLocalAddress())) {
                throw new IOException("Public servers require HTTPS");
            }
        }
        return scheme + "://" + uri.getRawAuthority();
    }

    private String connectionOrigin(String value, int requiredPort) throws Exception {
        if (value.length() > 512) throw new IOException("Connection address too long");
        String origin = endpoint(value);
        URL url = new URL(origin);
        if (url.getPort() != requiredPort) throw new IOException("Invalid connection port");
        for (InetAddress address : InetAddress.getAllByName(url.getHost())) {
            if (!address.isLoopbackAddress() && !address.isSiteLocalAddress()) {
                throw new IOException("LAN addresses required");
            }
        }
        return origin;
    }

    private String remembered() {
        try {
            SharedPreferences preferences = context.getSharedPreferences("hxx-network", Context.MODE_PRIVATE);
            return serverId.equals(preferences.getString("identity", ""))
                    ? endpoint(preferences.getString("origin", "")) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private void remember(String origin) throws Exception {
        context.getSharedPreferences("hxx-network", Context.MODE_PRIVATE).edit()
                .putString("identity", serverId).putString("origin", endpoint(origin)).apply();
    }

    private JSONArray checkedSnapshot(JSONArray snapshot) throws Exception {
        if (snapshot == null || snapshot.length() != 3 || snapshot.toString().length() > 4096)
            throw new IOException("Invalid saved server slots");
        JSONArray normalized = new JSONArray();
        for (int i = 0; i < 3; i++) {
            JSONArray slot = snapshot.getJSONArray(i);
            JSONArray values = new JSONArray();
            if (slot.length() > 2) throw new IOException("Saved slot limit");
            for (int j = 0; j < slot.length(); j++) {
                String value = slot.getString(j);
                if (value.length() > 512) throw new IOException("Saved origin limit");
                values.put(endpoint(value));
            }
            normalized.put(values);
        }
        return normalized;
    }

    private List<String> rememberedServers() {
        try {
            SharedPreferences preferences = context.getSharedPreferences("hxx-network", Context.MODE_PRIVATE);
            if (!serverId.equals(preferences.getString("identity", ""))) return new ArrayList<>();
            String saved = preferences.getString("servers", null);
            if (saved != null) {
                if (saved.length() > 4096) throw new IOException("Saved slots limit");
                JSONArray snapshot = checkedSnapshot(new JSONArray(saved));
                LinkedHashSet<String> values = new LinkedHashSet<>();
                for (int i = 0; i < 3; i++)
                    for (int j = 0; j < snapshot.getJSONArray(i).length(); j++)
                        values.add(snapshot.getJSONArray(i).getString(j));
                if (!values.isEmpty()) return new ArrayList<>(values);
            }
            String fallback = remembered();
            return fallback == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(fallback));
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    private void updateRetries(JSONObject status) throws Exception {
        List<String> remembered = rememberedServers();
        LinkedHashSet<String> values = new LinkedHashSet<>();
        JSONArray candidates = status.optJSONArray("candidates");
        if (candidates != null) for (int i = 0; i < candidates.length(); i++) values.add(candidates.getString(i));
        values.addAll(remembered);
        retryOrigins.clear();
        retryOrigins.addAll(values);
        JSONArray snapshot = checkedSnapshot(status.getJSONArray("serverSnapshot"));
        boolean hasSnapshot = false;
        for (int i = 0; i < 3; i++) hasSnapshot |= snapshot.getJSONArray(i).length() > 0;
        if (hasSnapshot) context.getSharedPreferences("hxx-network", Context.MODE_PRIVATE).edit()
                .putString("identity", serverId).putString("servers", snapshot.toString()).apply();
    }

    synchronized JSONObject wish(JSONObject status) {
        if (!status.optBoolean("pending")) return status;
        String saved = remembered();
        String target = saved != null
                ? saved : (statusCandidates.isEmpty() ? null : statusCandidates.get(0));
        JSONObject telemetry = directory.wish(
                target, config.optJSONArray("statusPages"), status.optString("id"));
        if (telemetry != null) try {
            status.put("wishes", Math.max(status.optLong("wishes"), telemetry.getLong("wishes")));
            if (telemetry.optBoolean("complete")) { status.put("pending", false); status.put("submitted", true); }
        } catch (Exception ignored) {
        }
        return status;
    }

    private List<String> discover() {
        return discover(1800);
    }

    private List<String> discover(int timeout) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        String nonce = nonce();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(300);
            byte[] request = new JSONObject().put("type", "HXX_DISCOVER_V1").put("nonce", nonce)
                    .toString().getBytes(StandardCharsets.UTF_8);
            LinkedHashSet<InetAddress> targets = new LinkedHashSet<>();
            targets.add(InetAddress.getByName("255.255.255.255"));
            for (NetworkInterface item : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InterfaceAddress address : item.getInterfaceAddresses()) {
                    if (address.getBroadcast() != null) targets.add(address.getBroadcast());
                }
            }
            for (InetAddress target : targets) {
                try { socket.send(new DatagramPacket(request, request.length, target,
                        config.getInt("discoveryPort"))); } catch (IOException ignored) { }
            }
            long deadline = System.currentTimeMillis() + timeout;
            while (System.currentTimeMillis() < deadline) {
                socket.setSoTimeout((int) Math.max(1, Math.min(300, deadline - System.currentTimeMillis())));
                DatagramPacket response = new DatagramPacket(new byte[4096], 4096);
                try {
                    socket.receive(response);
                    JSONObject bundle = verify(new JSONObject(new String(response.getData(), 0,
                            response.getLength(), StandardCharsets.UTF_8)));
                    long now = System.currentTimeMillis();
                    long expires = bundle.getLong("expiresAt");
                    if ("HXX_SERVER_V1".equals(bundle.getString("type"))
                            && nonce.equals(bundle.getString("nonce"))
                            && serverId.equals(bundle.getString("serverId"))
                            && expires > now && expires < now + 60000) {
                        values.add(endpoint(bundle.getString("origin")));
                    }
                } catch (Exception ignored) { }
            }
        } catch (Exception ignored) { }
        return new ArrayList<>(values);
    }


    private HttpURLConnection connect(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    private static File safe(File root, String relative) throws IOException {
        if (relative == null || relative.indexOf('\\') >= 0 || relative.matches(".*[\u0000<>:\"|?*].*") || relative.isEmpty()) {
            throw new IOException("Invalid content path");
        }
        for (String part : relative.split("/", -1)) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part)
                    || part.endsWith(".") || part.endsWith(" ")) throw new IOException("Invalid content path");
        }
        File value = new File(root, relative);
        if (!value.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            throw new IOException("Content path escapes cache");
        }
        return value;
    }

    File platformUpdate(String previousOrigin) throws Exception {
        LinkedHashSet<String> origins = new LinkedHashSet<>();
        if (previousOrigin != null && !previousOrigin.isEmpty()) origins.add(previousOrigin);
        JSONArray configured = config.getJSONArray("endpoints");
        for (int i = 0; i < configured.length(); i++) origins.add(configured.getString(i));
        origins.addAll(discover());
        JSONObject proof = null;
        String origin = null;
        Exception last = null;
        for (String candidate : origins) {
            HttpURLConnection connection = null;
            try {
                origin = endpoint(candidate);
                String nonce = nonce();
                connection = connect(origin + "/api/terminal/update");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Origin", origin);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(new JSONObject().put("nonce", nonce).put("system", "android")
                            .toString().getBytes(StandardCharsets.UTF_8));
                }
                if (connection.getResponseCode() != 200) throw new IOException("Platform update server returned HTTP " + connection.getResponseCode());
                try (InputStream input = connection.getInputStream()) {
                    proof = verify(new JSONObject(new String(read(input, 65536), StandardCharsets.UTF_8)));
                }
                long now = System.currentTimeMillis();
                long expiresAt = proof.getLong("expiresAt");
                if (!"HXX_CLIENT_UPDATE_V1".equals(proof.getString("type")) || !nonce.equals(proof.getString("nonce"))
                        || !serverId.equals(proof.getString("serverId")) || !"android".equals(proof.getString("system"))
                        || expiresAt <= now || expiresAt > now + 120000
                        || !"/downloads/hxx-android".equals(proof.getString("download"))) throw new IOException("Invalid platform update proof");
                break;
            } catch (Exception error) {
                last = error;
                proof = null;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        if (proof == null) throw new IOException("Cannot verify platform update. " + (last == null ? "No server discovered" : last.getMessage()));
        PackageManager manager = context.getPackageManager();
        PackageInfo current = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        int version = proof.getInt("version");
        if (version <= current.versionCode) return null;
        long size = proof.getLong("size");
        String expected = proof.getString("sha256");
        if (size < 1 || size > 128 * 1024 * 1024 || !expected.matches("[a-f0-9]{64}")) {
            throw new IOException("Invalid platform package metadata");
        }
        File target = new File(context.getCacheDir(), "platform-update.apk");
        HttpURLConnection download = connect(origin + proof.getString("download"));
        download.setRequestProperty("X-Hxx-Download-Intent", "update");
        try {
            if (download.getResponseCode() != 200) throw new IOException("Platform package unavailable");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long copied = 0;
            byte[] buffer = new byte[32768];
            try (InputStream input = download.getInputStream(); OutputStream output = new FileOutputStream(target)) {
                for (int count; (count = input.read(buffer)) != -1;) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Update cancelled");
                    copied += count;
                    if (copied > size) throw new IOException("Platform package exceeds signed size");
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }
            }
            StringBuilder actual = new StringBuilder();
            for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 255));
            if (copied != size || !expected.equals(actual.toString())) throw new IOException("Platform package checksum failed");
            PackageInfo offered = manager.getPackageArchiveInfo(target.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (offered == null || !context.getPackageName().equals(offered.packageName)
                    || offered.versionCode != version || current.signatures == null
                    || offered.signatures == null || !new HashSet<>(Arrays.asList(current.signatures))
                    .equals(new HashSet<>(Arrays.asList(offered.signatures)))) {
                throw new IOException("Platform package identity or signing certificate differs");
            }
        } catch (Throwable error) {
            target.delete();
            throw error;
        } finally {
            download.disconnect();
        }
        return target;
    }
    Session start(String savedOrigin, boolean multiplayerActive, Progress progress) throws Exception {
        savedChecks = 0;
        retryOrigins.clear();
        long healthDeadline = System.currentTimeMillis() + 2000;
        LinkedHashSet<String> origins = new LinkedHashSet<>();
        if (savedOrigin != null && !savedOrigin.isEmpty()) origins.add(savedOrigin);
        JSONArray configured = config.getJSONArray("endpoints");
        for (int i = 0; i < configured.length(); i++) origins.add(configured.getString(i));
        origins.addAll(rememberedServers());
        origins.addAll(discover(400));
        statusCandidates = new ArrayList<>(origins);
        // Tunnel hosts are tried last and get a longer deadline.
        for (String origin : origins) {
            if (origin.endsWith(".trycloudflare.com") || origin.endsWith(".workers.dev") || origin.endsWith(".pages.dev")) {
                statusCandidates.remove(origin);
                statusCandidates.add(origin);
                healthDeadline = System.currentTimeMillis() + 12000;
            }
        }
        for (int i = configured.length() - 1; i >= 0; i--) {
            String origin = configured.getString(i);
            if (origin.startsWith("https://") && statusCandidates.remove(origin)) statusCandidates.add(0, origin);
        }
        JSONArray statusPages = config.optJSONArray("statusPages");
        if (statusPages == null || statusPages.length() == 0) {
            retryOrigins.addAll(statusCandidates);
            if (!multiplayerActive) return offline(progress);
            String activeOrigin = tryOrigins(statusCandidates, healthDeadline);
            if (activeOrigin != null) try {
                Session session = loadOnline(activeOrigin, progress, healthDeadline);
                if (!session.offline) remember(activeOrigin);
                return session;
            } catch (Exception ignored) { }
            return offline(progress);
        }
        if (statusPages != null && statusPages.length() == 2) {
            origins.clear();
            URL first = new URL(statusPages.getString(0));
            origins.add(first.getProtocol() + "://" + first.getAuthority());
            statusCandidates = new ArrayList<>(origins);
        }
        for (String candidate : origins) try {
            if (System.currentTimeMillis() >= healthDeadline) break;
            JSONObject status = directory.pair(endpoint(candidate), config.optJSONArray("statusPages"),
                    Math.min(healthDeadline, System.currentTimeMillis() + 1100));
            updateRetries(status);
            if (status.optBoolean("conflict") || status.optBoolean("unavailable")) directory.investigate(endpoint(candidate), statusPages);
            if (!multiplayerActive) {
                if (status.optBoolean("conflict")) {
                    String chosen = tryOrigins(retryOrigins, healthDeadline);
                    if (chosen != null) {
                        remember(chosen);
                        directory.investigate(chosen, statusPages);
                    }
                }
                return offline(progress);
            }
            String chosen = status.optBoolean("conflict")
                    ? tryOrigins(retryOrigins, healthDeadline)
                    : ("online".equals(status.optString("state")) ? tryOrigins(retryOrigins, healthDeadline) : null);
            if (chosen != null) {
                if (!"online".equals(status.optString("state"))) directory.investigate(chosen, statusPages);
                Session session = loadOnline(chosen, progress, healthDeadline);
                if (!session.offline) remember(chosen);
                return session;
            }
            if (status.optBoolean("unavailable") && (statusPages == null || statusPages.length() == 0)) {
                continue;
            }
            return offline(progress);
        } catch (Exception error) {
            continue;
        }
        return offline(progress);
    }

    synchronized JSONObject networkCheck() {
        long healthDeadline = System.currentTimeMillis() + 2000;
        JSONArray statusPages = config.optJSONArray("statusPages");
        if ((statusPages == null || statusPages.length() == 0)
                && (statusCandidates.isEmpty() || networkFailures > 0)) {
            LinkedHashSet<String> discovered = new LinkedHashSet<>(discover(400));
            discovered.addAll(statusCandidates);
            statusCandidates = new ArrayList<>(discovered);
        }
        if (statusPages == null || statusPages.length() == 0) {
            String origin = tryOrigins(statusCandidates, healthDeadline);
            try {
                if (origin != null) {
                    remember(origin);
                    networkFailures = 0;
                    return new JSONObject().put("state", "online");
                }
                networkFailures += 1;
                return new JSONObject().put("state", "unavailable");
            } catch (Exception ignored) { return new JSONObject(); }
        }
        boolean changed = false;
        for (String candidate : statusCandidates) {
            try {
                if (System.currentTimeMillis() >= healthDeadline) break;
                JSONObject status = directory.pair(endpoint(candidate), config.optJSONArray("statusPages"),
                        Math.min(healthDeadline, System.currentTimeMillis() + 1100));
                updateRetries(status);
                if (status.optBoolean("conflict") || status.optBoolean("unavailable")) {
                    changed = true;
                    directory.investigate(endpoint(candidate), statusPages);
                }
                if ("online".equals(status.optString("state")) || status.optBoolean("conflict")) {
                    String origin = tryOrigins(retryOrigins, healthDeadline);
                    if (origin == null) throw new IOException("Server offline");
                    remember(origin);
                    if (!"online".equals(status.optString("state"))) directory.investigate(origin, statusPages);
                    networkFailures = 0;
                    return new JSONObject().put("state", "online");
                }
            } catch (Exception error) {
                changed = true;
                continue;
            }
        }
        if (changed && ++networkFailures >= 3) {
            networkFailures = 0;
            try { directory.investigate(endpoint(statusCandidates.get(0)), config.optJSONArray("statusPages")); } catch (Exception ignored) { }
        } else if (!changed) {
            networkFailures = 0;
        }
        try { return new JSONObject().put("state", changed || statusCandidates.isEmpty() ? "unavailable" : "closed"); } catch (Exception ignored) { return new JSONObject(); }
    }


    private String tryOrigins(List<String> origins, long deadline) {
        for (int i = 0; i < origins.size() && System.currentTimeMillis() < deadline; i++) try {
            String endpoint = endpoint(origins.get(i));
            long attemptDeadline = System.currentTimeMillis()
                    + Math.max(1L, (deadline - System.currentTimeMillis()) / (origins.size() - i));
            if (directory.health(endpoint, nonce(), attemptDeadline)) return endpoint;
        } catch (Exception ignored) { }
        return null;
    }

    synchronized JSONObject savedNetworkCheck() {
        try {
            if (savedChecks >= 3) return new JSONObject().put("state", "closed").put("stopped", true);
            savedChecks += 1;
            LinkedHashSet<String> origins = new LinkedHashSet<>(retryOrigins);
            origins.addAll(rememberedServers());
            ArrayList<String> targets = new ArrayList<>(origins);
            if (targets.isEmpty()) return new JSONObject().put("state", "closed").put("stopped", true);
            String restored = tryOrigins(targets, System.currentTimeMillis() + 2000);
            if (restored != null) {
                remember(restored);
                directory.investigate(restored, config.optJSONArray("statusPages"));
                return new JSONObject().put("state", "online").put("origin", restored);
            }
            if (savedChecks >= 3) directory.investigate(statusCandidates.isEmpty()
                    ? targets.get(0) : endpoint(statusCandidates.get(0)), config.optJSONArray("statusPages"));
        } catch (Exception ignored) { }
        try { return new JSONObject().put("state", "closed").put("stopped", savedChecks >= 3); } catch (Exception ignored) { return new JSONObject(); }
    }

    void close() {
        directory.close();
    }

    private Session loadOnline(String origin, Progress progress, long handshakeDeadline) throws Exception {
        String cookie = null;
        String endpoint = null;
        JSONObject bootstrap = null;
        Exception last = null;
        HttpURLConnection connection = null;
        JSONObject terminalProof = null;
        try {
            endpoint = endpoint(origin);
            String nonce = nonce();
            connection = connect(endpoint + "/api/terminal/bootstrap");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Origin", endpoint);
            connection.setRequestProperty("Content-Type", "application/json");
            int handshakeTimeout = (int) Math.max(1, handshakeDeadline - System.currentTimeMillis());
            connection.setConnectTimeout(handshakeTimeout);
            connection.setReadTimeout(handshakeTimeout);
            JSONObject request = new JSONObject().put("gameId", config.getString("gameId"))
                    .put("channel", "mobile").put("nonce", nonce);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("Server returned HTTP " + connection.getResponseCode());
            }
            JSONObject response;
            try (InputStream input = connection.getInputStream()) {
                response = new JSONObject(new String(read(input, 8 * 1024 * 1024), StandardCharsets.UTF_8));
            }
            terminalProof = verify(response.getJSONObject("terminalProof"));
            long now = System.currentTimeMillis();
            long expiresAt = terminalProof.getLong("expiresAt");
            if (!nonce.equals(terminalProof.getString("nonce"))
                    || !serverId.equals(terminalProof.getString("serverId"))
                    || expiresAt < now || expiresAt > now + 120000
                    || !config.getString("gameId").equals(terminalProof.getString("gameId"))
                    || !"mobile".equals(terminalProof.getString("channel"))
                    || !response.getJSONObject("manifest").getString("signature")
                        .equals(terminalProof.getString("manifestSignature"))) {
                throw new IOException("Invalid live launch proof");
            }
            cookie = connection.getHeaderField("Set-Cookie");
            if (cookie == null) throw new IOException("Online launch session missing");
            cookie = cookie.split(";", 2)[0];
            if (!cookie.matches("hxx_launch=[a-f0-9]{64}")) throw new IOException("Invalid launch cookie");
            bootstrap = response;
        } catch (Exception error) {
            last = error;
        } finally {
            if (connection != null) connection.disconnect();
        }
        if (bootstrap == null) {
            throw new IOException("Cannot connect to this platform. "
                    + (last == null ? "No server discovered" : last.getMessage()));
        }
        if (bootstrap.optJSONObject("directPolicy") != null) try {
            DirectClient.acceptPolicy(context, this, bootstrap.getJSONObject("directPolicy"));
        } catch (Exception ignored) {
        }
        if (!bootstrap.optBoolean("multiplayer", false)) return offline(progress);
        JSONObject manifest = verify(bootstrap.getJSONObject("manifest"));
        if (!config.getString("gameId").equals(manifest.getString("gameId"))
                || !"mobile".equals(manifest.getString("channel"))
                || !manifest.getString("version").equals(terminalProof.getString("version"))) {
            throw new IOException("Wrong content channel");
        }
        String prefix = "/content/" + manifest.getString("gameId") + "/"
                + manifest.getString("version") + "/mobile/";
        if (!prefix.equals(terminalProof.getString("contentPrefix"))) throw new IOException("Invalid signed prefix");
        URI entry = new URI(terminalProof.getString("entry"));
        if (entry.isAbsolute() || entry.getRawAuthority() != null || !entry.getPath().startsWith(prefix)) {
            throw new IOException("Invalid signed entry");
        }
        String relativeEntry = entry.getPath().substring(prefix.length())
                + (entry.getRawQuery() == null ? "" : "?" + entry.getRawQuery());
        return materialize(bootstrap.getJSONObject("manifest"), manifest, relativeEntry, endpoint,
                cookie, prefix, false, false, progress);
    }

    Session offline(Progress progress) throws Exception {
        JSONObject offline;
        try (InputStream input = context.getAssets().open("offline/manifest.json")) {
            offline = new JSONObject(new String(read(input, 8 * 1024 * 1024), StandardCharsets.UTF_8));
        }
        JSONObject bundledResult = verify(offline);
        JSONObject pointer = null;
        JSONObject downloaded = null;
        try (FileInputStream input = new FileInputStream(new File(context.getFilesDir(), "offline-current.json"))) {
            pointer = new JSONObject(new String(read(input, 8 * 1024 * 1024), StandardCharsets.UTF_8));
            downloaded = verify(pointer);
        } catch (Exception ignored) { }
        if (downloaded != null
                && downloaded.getString("createdAt").compareTo(bundledResult.getString("createdAt")) >= 0) {
            try {
                return materialize(pointer, downloaded, downloaded.getString("entry") + "?android=1",
                        "https://offline.hxx.invalid", null, null, true, false, progress);
            } catch (Exception ignored) { }
        }
        return materialize(offline, bundledResult, bundledResult.getString("entry") + "?android=1",
                "https://offline.hxx.invalid", null, null, true, true, progress);
    }

    private Session materialize(JSONObject bundle, JSONObject manifest, String fileEntry,
                                String origin, String launchCookie, String prefix,
                                boolean fallbackToBundledAssets, boolean exclusive,
                                Progress progress) throws Exception {
        if (!config.getString("gameId").equals(manifest.getString("gameId"))
                || !"mobile".equals(manifest.getString("channel"))
                || !manifest.getString("version").matches("[a-zA-Z0-9][a-zA-Z0-9._-]{0,63}")) {
            throw new IOException("Wrong content channel");
        }
        String entryPath = fileEntry.split("\\?", 2)[0];
        ContentCache.Lease lease = ContentCache.acquire(new File(context.getFilesDir(), "content"),
                hash(bundle.getString("canonical").getBytes(StandardCharsets.UTF_8)));
        try {
        File root = lease.directory;
        safe(root, entryPath);
        JSONArray files = manifest.getJSONArray("files");
        if (files.length() > 20000) throw new IOException("Too many content files");
        HashSet<String> allowed = new HashSet<>();
        HashSet<String> lowerPaths = new HashSet<>();
        long declaredBytes = 0;
        for (int i = 0; i < files.length(); i++) {
            JSONObject item = files.getJSONObject(i);
            String filePath = item.getString("path");
            long size = item.getLong("size");
            safe(root, filePath);
            if (!lowerPaths.add(filePath.toLowerCase(Locale.ROOT)) || size < 0 || size > 32 * 1024 * 1024
                    || !item.getString("sha256").matches("[a-f0-9]{64}")) {
                throw new IOException("Invalid content file");
            }
            allowed.add(filePath);
            declaredBytes += size;
        }
        if (declaredBytes > 512 * 1024 * 1024 || !allowed.contains(entryPath)) {
            throw new IOException("Invalid release contents");
        }
        for (int i = 0; i < files.length(); i++) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Loading cancelled");
            }
            JSONObject item = files.getJSONObject(i);
            String relative = item.getString("path");
            File target = safe(root, relative);
            int expectedSize = item.getInt("size");
            byte[] content = null;
            if (target.isFile() && target.length() == expectedSize) {
                try (InputStream input = new FileInputStream(target)) {
                    content = read(input, expectedSize);
                }
            }
            if (content == null || !hash(content).equals(item.getString("sha256"))) {
                StringBuilder encoded = new StringBuilder();
                for (String part : relative.split("/")) {
                    if (encoded.length() > 0) encoded.append('/');
                    encoded.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
                }
                byte[] bundled = null;
                try (InputStream input = context.getAssets().open("offline/game/" + relative)) {
                    bundled = read(input, expectedSize);
                } catch (IOException ignored) {
                }
                if (bundled != null && bundled.length == expectedSize
                        && hash(bundled).equals(item.getString("sha256"))) {
                    content = bundled;
                } else if (fallbackToBundledAssets) {
                    throw new IOException("Offline cache incomplete: " + relative);
                } else {
                    HttpURLConnection download = connect(origin + prefix + encoded);
                    download.setRequestProperty("Cookie", launchCookie);
                    try {
                        if (download.getResponseCode() != 200) throw new IOException("Download failed: " + relative);
                        try (InputStream input = download.getInputStream()) {
                            content = read(input, expectedSize);
                        }
                    } finally {
                        download.disconnect();
                    }
                }
                if (content.length != expectedSize || !hash(content).equals(item.getString("sha256"))) {
                    throw new IOException("Content checksum failed: " + relative);
                }
                target.getParentFile().mkdirs();
                File temporary = new File(target.getPath() + "." + nonce() + ".tmp");
                try (OutputStream output = new FileOutputStream(temporary)) {
                    output.write(content);
                }
                try {
                    Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } finally {
                    temporary.delete();
                }
            }
            progress.update(i + 1, files.length());
        }
        lease.verified();
        return new Session(lease, fileEntry, allowed, origin, launchCookie, fallbackToBundledAssets,
                manifest.getString("version"));
        } catch (Throwable error) {
            lease.close();
            throw error;
        }
    }

    static final class Session {
        final File directory;
        final String entry;
        final Set<String> files;
        final String origin, launchCookie;
        final boolean offline;
        final String version;
        private final ContentCache.Lease cache;

        Session(ContentCache.Lease cache, String entry, Set<String> files, String origin,
                String launchCookie, boolean offline, String version) {
            this.cache = cache;
            this.directory = cache.directory;
            this.entry = entry;
            this.files = Collections.unmodifiableSet(files);
            this.origin = origin;
            this.launchCookie = launchCookie;
            this.offline = offline;
            this.version = version;
        }

        void close() {
            cache.close();
        }
    }
}
