/*
 * Exercises direct play through the page's bridge, where each command is a JSON line with an id
 * and an op passed to bridge.direct. The call's immediate answer only says whether the command was
 * accepted; the outcome arrives later and is read with page.result(id), and pushed notices are
 * awaited with page.event. Robolectric shadows stand in for network service discovery, the camera
 * and dialogs, so the tests drive discovery and QR scanning by calling the captured listeners and
 * preview callbacks by hand. Two tests build DirectClient directly to check that an altered
 * bundled asset and malformed signed policies are refused, and that no refused policy leaves a
 * revision in the "hxx-direct" preferences.
 */
package cn.fendavex.hxx.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import cn.fendavex.hxx.stubs.PlatformServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;

/** Direct play as the page reaches it: assets and policy, nearby rooms, room QR codes. */
@RunWith(RobolectricTestRunner.class)
public class DirectPlayTest {
    /**
     * Room id used in every offer; its first 12 characters, "room-alpha-0", give the advertised
     * service name "Hxx-room-alpha-0".
     */
    private static final String ROOM = "room-alpha-0001";
    /**
     * Service type used both as part of the registration lookup key and to find the joiner's
     * discovery listeners.
     */
    private static final String SERVICE = "_hxx-direct._tcp.";

    @Test
    public void launchOffersDirectAssetsAndHonoursPreference() throws Exception {
        try (Page page = Page.launch()) {
            JSONObject info = new JSONObject(page.bridge.directInfo());
            // A fresh launch must report direct play as available, permitted and enabled all at
            // once.
            assertTrue(info.getBoolean("available") && info.getBoolean("permitted") && info.getBoolean("enabled"));
            String url = shadowOf(page.web).getLastLoadedUrl();
            byte[] bundled = page.activity.getAssets().open("direct/client.js").readAllBytes();
            assertTrue(Arrays.equals(bundled, page.fetch(url.substring(0, url.indexOf('/', 8)) + "/direct/client.js")));

            // With the user preference off, start is still accepted at once, but its result s1
            // carries the refusal, while stop keeps succeeding.
            assertTrue(new JSONObject(page.bridge.directPreference(false)).getBoolean("ok"));
            assertTrue(ok(page.bridge.direct("{\"id\":\"s1\",\"op\":\"start\"}")));
            assertEquals("管理平台未开放直连", page.result("s1").getString("error"));
            assertTrue(ok(page.bridge.direct("{\"id\":\"s2\",\"op\":\"stop\"}")));
            assertTrue(page.result("s2").getBoolean("ok"));
        }
    }

    @Test
    public void nearbyRoomIsBrowsedJoinedAndAnsweredOnce() throws Exception {
        try (Page a = Page.launch(); Page b = Page.launch()) {
            String offer = offer(a);
            // Page a hosts the room, and its descriptor gives the address, port, pin and token
            // that b must later see.
            JSONObject hosted = host(a, offer);
            assertEquals("10.77.0.1", hosted.getString("address"));
            ShadowNsdManager nsd = Shadow.extract(a.activity.getSystemService(NsdManager.class));
            NsdServiceInfo key = new NsdServiceInfo();
            key.setServiceName("Hxx-" + ROOM.substring(0, 12));
            key.setServiceType(SERVICE);
            // The shadow finds a registration by service name and type alone, so a bare
            // NsdServiceInfo with those two fields serves as the key.
            NsdServiceInfo service = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key));
            assertEquals(hosted.getInt("port"), service.getPort());

            assertTrue(ok(b.bridge.direct("{\"id\":\"b1\",\"op\":\"start\"}")));
            assertTrue(b.result("b1").getBoolean("ok"));
            // The most recent discovery listener is taken to be the one added by b's start.
            List<NsdManager.DiscoveryListener> browsing = nsd.getDiscoveryListeners(SERVICE);
            browsing.get(browsing.size() - 1).onServiceFound(service);
            // Running the looper lets the found service lead to a resolve request before its
            // resolve listener is looked up.
            Page.idle();
            // The host address is set on the service before resolution is reported, as a resolved
            // service would carry it.
            service.setHost(InetAddress.getByName("10.77.0.1"));
            List<NsdManager.ResolveListener> resolving = nsd.getResolveListeners(service);
            resolving.get(resolving.size() - 1).onServiceResolved(service);
            // Earlier rooms events may list nothing, so the wait is for the first one with at
            // least one room.
            JSONObject room = b.event(event -> "rooms".equals(event.optString("type"))
                    && event.optJSONArray("rooms").length() > 0).getJSONArray("rooms").getJSONObject(0);
            for (String field : new String[] {"id", "address", "port", "pin", "token"}) {
                assertEquals(hosted.get(field), room.get(field));
            }

            // Joining hands back the host's offer unchanged, together with an exchange handle to
            // answer on.
            b.bridge.direct(new JSONObject().put("id", "b2").put("op", "join").put("target", room).toString());
            JSONObject joined = b.result("b2");
            assertEquals(offer, joined.getString("offer"));
            String answer = new JSONObject().put("type", "answer").put("format", "hxx-rtc-zlib-1")
                    .put("room", ROOM).put("sdp", "v=0 answer").toString();
            // The same line is sent twice; put("id") replaces the id, so b3 and b4 carry an
            // identical answer on the same exchange.
            JSONObject line = new JSONObject().put("op", "answer").put("exchange", joined.getString("exchange"))
                    .put("answer", answer);
            b.bridge.direct(line.put("id", "b3").toString());
            assertTrue(b.result("b3").getBoolean("ok"));
            assertEquals(answer, a.event(event -> "answer".equals(event.optString("type"))).getString("answer"));
            b.bridge.direct(line.put("id", "b4").toString());
            // A second answer on an exchange that was already answered is refused.
            assertFalse(b.result("b4").getBoolean("ok"));

            b.bridge.direct("{\"id\":\"b5\",\"op\":\"stop\"}");
            b.result("b5");
            JSONArray last = null;
            // Only the last rooms event counts; after stop it must list no rooms.
            for (JSONObject event : b.events()) if ("rooms".equals(event.optString("type"))) last = event.getJSONArray("rooms");
            assertEquals(0, last.length());
        }
    }

    @Test
    public void roomQrCodeScansToHostDescriptor() throws Exception {
        try (Page a = Page.launch(); Page b = Page.launch()) {
            JSONObject hosted = host(a, offer(a));
            // The qr op shows a dialog whose image is the room's code; that bitmap is then fed to
            // b's scanner.
            a.bridge.direct("{\"id\":\"a2\",\"op\":\"qr\"}");
            assertTrue(a.result("a2").getBoolean("ok"));
            AlertDialog code = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(code.isShowing());
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) shadowOf(code).getView()).getDrawable()).getBitmap();

            // Registers a back camera and sizes its preview to the bitmap, so a frame built from
            // the bitmap fits the scanner's camera.
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(0, info);
            Camera probe = Camera.open(0); // the Parameters object is kept per camera id
            probe.getParameters().setPreviewSize(bitmap.getWidth(), bitmap.getHeight());
            probe.release();
            // With the permission granted beforehand, scan opens the camera without asking.
            shadowOf(b.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            assertTrue(ok(b.bridge.direct("{\"id\":\"b1\",\"op\":\"scan\"}")));
            Page.idle();
            // The camera is reached through the activity's nearby field and then its scanner
            // field.
            Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(
                    ReflectionHelpers.getField(b.activity, "nearby"), "scanner"), "camera");
            shadowOf(camera).invokePreviewCallback(DirectQrTest.nv21(bitmap));
            // The scanned descriptor must equal the host's descriptor exactly.
            assertEquals(hosted.toString(), b.result("b1").getJSONObject("descriptor").toString());
        }
    }

    @Test
    public void alteredDirectAssetMakesDirectPlayUnavailable() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Temporary copy of the packaged resources, in which one asset is altered.
        File apk = File.createTempFile("altered", ".ap_");
        try (ZipFile bundled = new ZipFile("target/hxx.ap_");
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            for (ZipEntry entry : Collections.list(bundled.entries())) {
                byte[] bytes = bundled.getInputStream(entry).readAllBytes();
                if (entry.getName().equals("assets/direct/client.js")) bytes[0] ^= 1; // same size, other hash
                // A fresh entry carrying only the name lets the stream compute size and checksum
                // for the changed bytes.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(bytes);
            }
        }
        // An AssetManager over the altered file alone, served through a context that is otherwise
        // the application.
        AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        Context altered = new ContextWrapper(app) {
            @Override public AssetManager getAssets() { return assets; }
        };
        try {
            // The constructor checks the bundled direct asset and must throw with the verification
            // message rather than build a client.
            new DirectClient(altered, new ContentClient(app), "v1");
            fail("an altered asset was accepted");
        } catch (Exception refused) {
            assertEquals("Direct asset verification failed", refused.getMessage());
        } finally {
            assets.close();
            apk.delete();
        }
    }

    @Test
    public void newerServerPolicyRevisionIsKeptOverBundled() throws Exception {
        // The started server is the one the page discovers, as the loaded URL's origin shows.
        PlatformServer server = PlatformServer.start();
        try (Page page = Page.launch()) {
            assertTrue(shadowOf(page.web).getLastLoadedUrl().startsWith(server.origin()));
            assertTrue(new JSONObject(page.bridge.directInfo()).getBoolean("available"));
            // The server's policy revision 2 is the one stored in the preferences.
            assertEquals(2, page.activity.getSharedPreferences("hxx-direct", 0).getLong("revision", 0));
        } finally {
            server.close();
        }
    }

    @Test
    public void acceptPolicyRefusesBadStunUrlAndRelay() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ContentClient verifier = new ContentClient(app);
        Constructor<PlatformServer> make = PlatformServer.class.getDeclaredConstructor();
        make.setAccessible(true);
        PlatformServer server = make.newInstance(); // binds nothing
        // Signing each policy with the server's own private sign method lets it pass the signature
        // check, so only its content can cause the refusal.
        Method sign = PlatformServer.class.getDeclaredMethod("sign", JSONObject.class);
        sign.setAccessible(true);
        // A STUN URL whose host contains a space.
        JSONObject stun = policy(server, false).put("iceServers",
                new JSONArray().put(new JSONObject().put("urls", "stun:bad host")));
        // Pairs of signed policy text and the exact message its refusal must carry; the second
        // policy differs only by allowing relay.
        String[][] cases = {{stun.toString(), "Invalid direct STUN URL"},
                {policy(server, true).toString(), "Invalid direct policy"}};
        for (String[] refused : cases) {
            try {
                DirectClient.acceptPolicy(app, verifier, (JSONObject) sign.invoke(server, new JSONObject(refused[0])));
                fail("accepted " + refused[0]);
            } catch (Exception error) {
                assertEquals(refused[1], error.getMessage());
            }
        }
        // Neither refused policy stored its revision 3, so the stored value is still the default
        // 0.
        assertEquals(0, app.getSharedPreferences("hxx-direct", 0).getLong("revision", 0));
    }

    @Test
    public void directRefusesNinthOutstandingIdAndUnknownOp() throws Exception {
        try (Page page = Page.launch()) {
            // Eight qr commands may be outstanding at once; a ninth is refused at once.
            for (int i = 0; i < 8; i++) assertTrue(ok(page.bridge.direct("{\"id\":\"q" + i + "\",\"op\":\"qr\"}")));
            assertFalse(ok(page.bridge.direct("{\"id\":\"q8\",\"op\":\"qr\"}")));
            // Collecting q7's result frees a place, so the same id q8 is then accepted.
            page.result("q7");
            assertTrue(ok(page.bridge.direct("{\"id\":\"q8\",\"op\":\"qr\"}")));
            // An unknown op is refused at once.
            assertFalse(ok(page.bridge.direct("{\"id\":\"x1\",\"op\":\"dance\"}")));
        }
    }

    private static boolean ok(String answer) throws Exception {
        // Parses a bridge answer; getBoolean throws if the ok field is absent.
        return new JSONObject(answer).getBoolean("ok");
    }

    private static JSONObject policy(PlatformServer server, boolean relay) throws Exception {
        // Unsigned policy body bound to the server's id with revision 3; relay is the only part
        // the callers vary.
        return new JSONObject().put("type", "HXX_DIRECT_POLICY_V1").put("serverId", server.serverId())
                .put("enabled", true).put("revision", 3).put("allowRelay", relay).put("iceServers", new JSONArray());
    }

    /** An offer for ROOM under the page's own rules, expiring in a minute. */
    private static String offer(Page page) throws Exception {
        // Platform, version and digest are copied from the page's own rules so the host accepts
        // the offer; the secret is 64 hex characters and the offer expires 60 seconds ahead.
        JSONObject rules = new JSONObject(page.bridge.directInfo()).getJSONObject("rules");
        return new JSONObject().put("type", "offer").put("format", "hxx-rtc-zlib-1").put("room", ROOM)
                .put("secret", "5a".repeat(32)).put("expires", System.currentTimeMillis() + 60_000)
                .put("rules", new JSONObject().put("platform", rules.get("platform"))
                        .put("version", rules.get("version")).put("digest", rules.get("digest")))
                .put("sdp", "v=0 offer").toString();
    }

    /** Starts a room on the page and returns its descriptor. */
    private static JSONObject host(Page page, String offer) throws Exception {
        // The summary carries empty settings and positions and a named profile.
        JSONObject summary = new JSONObject().put("settings", new JSONObject()).put("positions", new JSONObject())
                .put("profile", new JSONObject().put("name", "客厅").put("faction", "china"));
        page.bridge.direct(new JSONObject().put("id", "a1").put("op", "start").put("offer", offer)
                .put("summary", summary).toString());
        JSONObject result = page.result("a1");
        // On failure the whole result is shown as the assertion message.
        assertTrue(result.toString(), result.getBoolean("ok"));
        return result.getJSONObject("descriptor");
    }
}
