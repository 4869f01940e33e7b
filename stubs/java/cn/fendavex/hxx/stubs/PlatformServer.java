// Stand-in for the game's platform server: a plain stand-in written for the tests and the launch,
// not the real server. It answers what ContentClient, StatusDirectory and DirectClient ask for,
// signs every answer per request with the stand-in key in stubs/platform-key.pk8, and its main
// re-signs the bundled assets under src/main/assets. Paths are relative to the project root.
package cn.fendavex.hxx.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;


import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlatformServer {
    static final int PORT = 18770, PRIMARY = 18778, SECONDARY = 18779, DISCOVERY = 18777;
    static final String ORIGIN = "http://10.77.0.1:" + PORT;
    static final String PREFIX = "/content/hxx/v1/mobile/";
    static final String[] DIRECT = {"authority-legacy.js", "authority.js", "client.js", "codec.js", "direct.css"};
    // Newer than the bundled offline manifest, which main stamps when it re-signs.
    static final String CREATED = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    static final byte[] PAGE = ("<!doctype html>\n<html><head><meta charset=\"utf-8\"><title>hxx</title></head>\n"
            + "<body><h1>hxx</h1><p>Online content, served by the stand-in platform server.</p></body></html>\n")
            .getBytes(StandardCharsets.UTF_8);

    private final PrivateKey key;
    private final String serverId;
    private final byte[] apk;
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "hxx-stub-server");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<String> launches = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> wishes = new HashMap<>();
    private int investigations;
    private DatagramSocket udp;
    private volatile String state = "online";
    private volatile boolean disagree, corrupt;
    private volatile int version = 2;

    private PlatformServer() throws Exception {
        byte[] pk8 = Base64.getMimeDecoder().decode(Files.readAllBytes(Paths.get("stubs/platform-key.pk8")));
        key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(pk8));
        // The identity is the public half as the app bundles it.
        serverId = hex(sha(Base64.getMimeDecoder().decode(
                Files.readAllBytes(Paths.get("src/main/assets/release-key.spki")))));
        apk = Files.readAllBytes(Paths.get("stubs/update/hxx-update.apk"));
    }

    /** Binds HTTP on 18770, the twin status servers on 18778 and 18779, and UDP discovery on 18777. */
    public static PlatformServer start() throws Exception {
        PlatformServer server = new PlatformServer();
        try {
            for (int port : new int[]{PORT, PRIMARY, SECONDARY}) {
                HttpServer http = HttpServer.create(new InetSocketAddress(port), 16);
                http.createContext("/", exchange -> server.handle(exchange, port));
                http.setExecutor(server.pool);
                server.servers.add(http);
                http.start();
            }
            server.udp = new DatagramSocket(new InetSocketAddress(DISCOVERY));
            Thread thread = new Thread(server::discovery, "hxx-stub-discovery");
            thread.setDaemon(true);
            thread.start();
        } catch (Exception error) {
            server.close();
            throw error;
        }
        return server;
    }

    public void close() {
        if (udp != null) udp.close();
        for (HttpServer http : servers) http.stop(0);
        servers.clear();
        pool.shutdownNow();
    }

    public String origin() { return ORIGIN; }
    public String serverId() { return serverId; }
    /** "online" or "closed", as every status page reports it. */
    public void state(String value) { state = value; }
    /** The secondary status (18779 and /network-status-secondary.json) reports another epoch. */
    public void twinsDisagree(boolean value) { disagree = value; }
    /** The versionCode the update proof offers: 2 (the package served) or 1 (not newer than the app). */
    public void offerVersion(int value) { version = value; }
    /** The package served has one byte flipped (same size), so it no longer matches the signed sha256. */
    public void corruptPackage(boolean value) { corrupt = value; }

    /** Wishes counted for the id, by the endpoint that counted most (one wish posts to both twins). */
    public synchronized int wishes(String id) {
        int most = 0;
        for (int port : new int[]{PORT, PRIMARY, SECONDARY}) most = Math.max(most, wishes.getOrDefault(port + " " + id, 0));
        return most;
    }

    /** Investigate posts received on all three HTTP ports. */
    public synchronized int investigations() { return investigations; }

    /** The stand-in update package's signing certificate, for the package manager of the running app. */
    public static android.content.pm.Signature certificate() throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get("stubs/update/update.x509.pem")), StandardCharsets.US_ASCII);
        return new android.content.pm.Signature(Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]*-----", "")));
    }

    private void discovery() {
        byte[] buffer = new byte[4096];
        while (!udp.isClosed()) try {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            udp.receive(packet);
            JSONObject request = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            if (!"HXX_DISCOVER_V1".equals(request.optString("type")) || request.optString("nonce").isEmpty()) continue;
            byte[] answer = sign(new JSONObject().put("type", "HXX_SERVER_V1").put("nonce", request.getString("nonce"))
                    .put("serverId", serverId).put("origin", ORIGIN)
                    .put("expiresAt", System.currentTimeMillis() + 30000)).toString().getBytes(StandardCharsets.UTF_8);
            udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
        } catch (Exception ignored) {
        }
    }

    private void handle(HttpExchange exchange, int port) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean main = port == PORT, get = "GET".equals(exchange.getRequestMethod());
            JSONObject body = get ? new JSONObject() : new JSONObject(new String(
                    exchange.getRequestBody().readNBytes(65536), StandardCharsets.UTF_8));
            long now = System.currentTimeMillis();
            if (get && main && path.equals("/api/network-health")) {
                String nonce = query(exchange, "nonce");
                if (nonce == null) { reply(exchange, 400, error("nonce required")); return; }
                reply(exchange, 200, sign(new JSONObject().put("type", "HXX_NETWORK_HEALTH_V1").put("nonce", nonce)
                        .put("serverId", serverId).put("ready", true).put("expiresAt", now + 5000)));
            } else if (!get && main && path.equals("/api/terminal/bootstrap")) {
                bootstrap(exchange, body, now);
            } else if (get && main && path.startsWith(PREFIX)) {
                byte[] file = path.equals(PREFIX + "index.html") ? PAGE : null;
                if (!launched(exchange.getRequestHeaders().getFirst("Cookie"))) reply(exchange, 403, error("launch cookie required"));
                else if (file == null) reply(exchange, 404, error("no such file"));
                else reply(exchange, 200, file);
            } else if (get && (main ? path.equals("/network-status.json") || path.equals("/network-status-secondary.json")
                    : path.equals("/status"))) {
                reply(exchange, 200, status(main ? path.contains("secondary") : port == SECONDARY));
            } else if (!get && path.equals(main ? "/api/platform/interest" : "/interest")) {
                if (!"wishes".equals(body.optString("kind")) || body.optString("id").isEmpty()) {
                    reply(exchange, 400, error("kind wishes and id required"));
                    return;
                }
                int count;
                synchronized (this) { count = wishes.merge(port + " " + body.getString("id"), 1, Integer::sum); }
                reply(exchange, 200, new JSONObject().put("wishes", count).put("complete", true));
            } else if (!get && path.equals(main ? "/api/directory/investigate" : "/investigate")) {
                synchronized (this) { investigations++; }
                reply(exchange, 200, new JSONObject());
            } else if (!get && main && path.equals("/api/terminal/update")) {
                if (!"android".equals(body.optString("system")) || body.optString("nonce").isEmpty()) {
                    reply(exchange, 400, error("android system and nonce required"));
                    return;
                }
                reply(exchange, 200, sign(new JSONObject().put("type", "HXX_CLIENT_UPDATE_V1")
                        .put("nonce", body.getString("nonce")).put("serverId", serverId).put("system", "android")
                        .put("expiresAt", now + 60000).put("download", "/downloads/hxx-android")
                        .put("version", version).put("size", apk.length).put("sha256", hex(sha(apk)))));
            } else if (get && main && path.equals("/downloads/hxx-android")) {
                byte[] served = apk.clone();
                if (corrupt) served[served.length / 2] ^= 1;
                reply(exchange, 200, served);
            } else {
                reply(exchange, 404, error("not found"));
            }
        } catch (Exception error) {
            reply(exchange, 400, error(String.valueOf(error.getMessage())));
        }
    }

    private void bootstrap(HttpExchange exchange, JSONObject body, long now) throws Exception {
        if (!"hxx".equals(body.optString("gameId")) || !"mobile".equals(body.optString("channel"))
                || body.optString("nonce").isEmpty()) {
            reply(exchange, 400, error("unknown game or channel"));
            return;
        }
        JSONObject manifest = sign(new JSONObject().put("gameId", "hxx").put("channel", "mobile").put("version", "v1")
                .put("createdAt", CREATED).put("entry", "index.html").put("files", new JSONArray().put(file("index.html", PAGE))));
        JSONObject proof = sign(new JSONObject().put("nonce", body.getString("nonce")).put("serverId", serverId)
                .put("gameId", "hxx").put("channel", "mobile").put("version", "v1").put("expiresAt", now + 60000)
                .put("contentPrefix", PREFIX).put("entry", PREFIX + "index.html")
                .put("manifestSignature", manifest.getString("signature")));
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String cookie = hex(random);
        launches.add(cookie);
        exchange.getResponseHeaders().add("Set-Cookie", "hxx_launch=" + cookie + "; Path=/");
        reply(exchange, 200, new JSONObject().put("multiplayer", true).put("manifest", manifest)
                .put("terminalProof", proof).put("directPolicy", sign(policy(2))));
    }

    private boolean launched(String header) {
        if (header != null) for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("hxx_launch") && launches.contains(pair[1])) return true;
        }
        return false;
    }

    private JSONObject status(boolean secondary) throws Exception {
        JSONObject proof = sign(new JSONObject().put("type", "HXX_DIRECTORY_PUBLISH_V2").put("serverId", serverId)
                .put("origins", new JSONArray().put(ORIGIN))
                .put("servers", new JSONArray().put(ORIGIN).put(JSONObject.NULL).put(JSONObject.NULL))
                .put("epoch", secondary && disagree ? 2 : 1).put("state", state).put("automaticRole", 0));
        return new JSONObject().put("type", "HXX_NETWORK_STATUS_V1").put("serverId", serverId).put("state", state)
                .put("origin", ORIGIN).put("directory", true).put("proof", proof);
    }

    private JSONObject policy(int revision) throws Exception {
        return new JSONObject().put("type", "HXX_DIRECT_POLICY_V1").put("serverId", serverId).put("enabled", true)
                .put("revision", revision).put("allowRelay", false).put("iceServers", new JSONArray());
    }

    /** A signed bundle: the canonical text and Base64 of the raw r||s SHA256withECDSA signature. */
    JSONObject sign(JSONObject canonical) throws Exception {
        String text = canonical.toString();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key);
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        byte[] der = signer.sign(), raw = new byte[64];
        // DER: 30 len 02 rlen r 02 slen s, each integer possibly with a leading zero byte.
        int rLength = der[3];
        byte[] r = new BigInteger(1, Arrays.copyOfRange(der, 4, 4 + rLength)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(der, 6 + rLength, 6 + rLength + der[5 + rLength])).toByteArray();
        for (int i = 0; i < 32; i++) {
            raw[31 - i] = i < r.length ? r[r.length - 1 - i] : 0;
            raw[63 - i] = i < s.length ? s[s.length - 1 - i] : 0;
        }
        return new JSONObject().put("canonical", text).put("signature", Base64.getEncoder().encodeToString(raw));
    }

    private static JSONObject file(String path, byte[] bytes) throws Exception {
        return new JSONObject().put("path", path).put("size", bytes.length).put("sha256", hex(sha(bytes)));
    }

    private static String error(String message) {
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) for (String part : query.split("&")) {
            if (part.startsWith(name + "=") && part.length() > name.length() + 1) return part.substring(name.length() + 1);
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        exchange.getResponseHeaders().set("Content-Type", !(body instanceof byte[]) ? "application/json"
                : path.endsWith(".html") ? "text/html; charset=utf-8" : "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static byte[] sha(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte item : bytes) text.append(String.format(Locale.ROOT, "%02x", item & 255));
        return text.toString();
    }

    /** Re-signs the bundled assets: offline/manifest.json, direct/build.json and direct/policy.json. */
    public static void main(String[] args) throws Exception {
        PlatformServer server = new PlatformServer();
        Path assets = Paths.get("src/main/assets"), game = assets.resolve("offline/game");
        JSONArray files = new JSONArray();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(game)) {
            paths = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path path : paths) files.put(file(game.relativize(path).toString().replace('\\', '/'), Files.readAllBytes(path)));
        write(assets.resolve("offline/manifest.json"), server.sign(new JSONObject().put("gameId", "hxx")
                .put("channel", "mobile").put("version", "v1")
                .put("createdAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
                .put("entry", "index.html").put("files", files)));
        JSONObject direct = new JSONObject();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (String name : DIRECT) {
            byte[] bytes = Files.readAllBytes(assets.resolve("direct/" + name));
            digest.update(bytes);
            direct.put(name, new JSONObject().put("size", bytes.length).put("sha256", hex(sha(bytes))));
        }
        write(assets.resolve("direct/build.json"), new JSONObject().put("identity", new JSONObject()
                .put("protocol", 1).put("version", "v1").put("channel", "mobile").put("navigation", "mobile-reserved")
                .put("digest", hex(digest.digest())).put("platform", server.serverId)).put("files", direct));
        write(assets.resolve("direct/policy.json"), server.sign(server.policy(1)));
    }

    private static void write(Path path, JSONObject value) throws Exception {
        Files.write(path, (value.toString(2) + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
