/*
 * Tests how MainActivity picks and loads its page. Without a server it loads the bundled offline
 * page from a verified cache directory. With a discovered PlatformServer it loads that server's
 * page and sets a launch cookie, and the page can ask to go back to the offline path. The tests
 * also check signature checking of the bundle manifest, pruning of cache directories and dropping
 * of a saved origin. page.loaded waits for a URL other than the one given, and page.fetch returns
 * the bytes the page would get, or null where the request is refused.
 */
package cn.fendavex.hxx.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import cn.fendavex.hxx.stubs.Launch;
import cn.fendavex.hxx.stubs.PlatformServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * URL the activity loads for the bundled offline page.
     */
    private static final String OFFLINE = "https://offline.hxx.invalid/index.html?android=1";

    @Test
    public void withoutServerLaunchesBundledPageFromVerifiedCache() throws Exception {
        try (Page page = Page.launch()) {
            String url = page.loaded(null);
            assertEquals(OFFLINE, url);
            // Assets are read from the source tree to compare with what the page is served.
            byte[] bundled = asset("offline/game/index.html");
            assertArrayEquals(bundled, page.fetch(url));
            String canonical = new JSONObject(new String(asset("offline/manifest.json"), StandardCharsets.UTF_8))
                    .getString("canonical");
            // The session directory is named by the SHA-256 hex of the manifest's canonical text,
            // under files/content, and holds a verification marker beside the page.
            File session = new File(page.activity.getFilesDir(), "content/" + sha256(canonical.getBytes(StandardCharsets.UTF_8)));
            assertTrue(new File(session, ".hxx-verified-cache.properties").isFile());
            assertArrayEquals(bundled, Files.readAllBytes(new File(session, "index.html").toPath()));
        }
    }

    @Test
    public void discoveredServerLaunchesItsDownloadedPageWithLaunchCookie() throws Exception {
        PlatformServer server = PlatformServer.start();
        try (Page page = Page.launch()) {
            String url = page.loaded(null);
            assertEquals(server.origin() + "/index.html", url);
            String cookie = CookieManager.getInstance().getCookie(server.origin());
            // The launch cookie is hxx_launch with a 64-hex-digit value.
            assertTrue(cookie, cookie != null && cookie.matches("hxx_launch=[a-f0-9]{64}"));
            // The server's page, fetched with the app's launch cookie (it refuses requests without one).
            byte[] served = page.fetch(url);
            assertArrayEquals(download(server.origin() + "/content/hxx/v1/mobile/index.html", cookie), served);
            assertFalse(new String(served, StandardCharsets.UTF_8).contains("Offline"));
            // The marker lies in the session's directory but is no session file.
            assertNull(page.fetch(server.origin() + "/.hxx-verified-cache.properties"));
            // An origin other than the discovered server's yields nothing.
            assertNull(page.fetch("http://10.77.0.2:18770/index.html"));
        } finally {
            server.close();
        }
    }

    @Test
    public void pageLaunchWithoutMultiplayerTakesOfflinePathWhileServerIsUp() throws Exception {
        PlatformServer server = PlatformServer.start();
        try (Page page = Page.launch()) {
            String online = page.loaded(null);
            assertEquals(server.origin() + "/index.html", online);
            // Asking for a launch without multiplayer reloads the page; loaded(online) waits for
            // the URL to change.
            page.bridge.launch(false);
            String url = page.loaded(online);
            assertEquals(OFFLINE, url);
            assertArrayEquals(asset("offline/game/index.html"), page.fetch(url));
        } finally {
            server.close();
        }
    }

    @Test
    public void bundleChangedAfterSigningIsRefused() throws Exception {
        ContentClient client = new ContentClient(RuntimeEnvironment.getApplication());
        try {
            JSONObject bundle = new JSONObject(new String(asset("offline/manifest.json"), StandardCharsets.UTF_8));
            // verify returns the signed content, here at version v1.
            assertEquals("v1", client.verify(bundle).getString("version"));
            String canonical = bundle.getString("canonical");
            // Only the version inside the signed canonical text changes; the check that the text
            // differs keeps the refusal from passing by accident.
            String changed = canonical.replace("\"version\":\"v1\"", "\"version\":\"v2\"");
            assertFalse(changed.equals(canonical));
            assertThrows(IOException.class, () -> client.verify(new JSONObject(bundle.toString()).put("canonical", changed)));
        } finally {
            client.close();
        }
    }

    @Test
    public void cacheKeepsCurrentAndOneEarlierVerifiedDirectoryAndLeasedOnes() throws Exception {
        File root = new File(Files.createTempDirectory("hxx-cache").toFile(), "content");
        // Four fingerprints of 64 characters each; the one for leased stays held through all the
        // other verifications.
        String leased = "a".repeat(64), oldest = "b".repeat(64), earlier = "c".repeat(64), current = "d".repeat(64);
        ContentCache.Lease held = ContentCache.acquire(root, leased);
        try {
            held.verified();
            for (String fingerprint : new String[]{oldest, earlier, current}) {
                // Spaces the verifications apart in time, in the order oldest, earlier, current.
                Thread.sleep(5);
                try (ContentCache.Lease lease = ContentCache.acquire(root, fingerprint)) {
                    lease.verified();
                }
            }
        } finally {
            held.close();
        }
        assertTrue(new File(root, current).isDirectory());
        assertTrue(new File(root, earlier).isDirectory());
        assertTrue("a session's leased directory is kept", new File(root, leased).isDirectory());
        // Only the oldest unleased directory is removed.
        assertFalse(new File(root, oldest).exists());
    }

    @Test
    public void retiredRelayOriginIsDroppedOnRecreation() throws Exception {
        Bundle state = new Bundle();
        // A saved origin that the activity does not keep on recreation.
        state.putString("origin", "https://Retired-Relay.example");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        try {
            WebView web = Launch.webView(controller.get().getWindow().getDecorView());
            // Polls for up to 20 seconds, idling the looper, until some URL is loaded.
            for (long end = System.currentTimeMillis() + 20_000; shadowOf(web).getLastLoadedUrl() == null
                    && System.currentTimeMillis() < end; Thread.sleep(20)) Page.idle();
            assertEquals(OFFLINE, shadowOf(web).getLastLoadedUrl());
            Bundle saved = new Bundle();
            controller.saveInstanceState(saved);
            // The dropped origin is not written back into the saved state.
            assertNull(saved.getString("origin"));
        } finally {
            // Tears the activity down even if an assertion failed.
            controller.pause().stop().destroy();
        }
    }

    private static byte[] asset(String name) throws IOException {
        return Files.readAllBytes(Paths.get("src/main/assets", name));
    }

    private static byte[] download(String url, String cookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Cookie", cookie);
        try (InputStream input = connection.getInputStream()) {
            return input.readAllBytes();
        } finally {
            connection.disconnect();
        }
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder text = new StringBuilder();
        // Masking with 255 makes each byte unsigned, so it formats as two lowercase hex digits.
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) text.append(String.format("%02x", item & 255));
        return text.toString();
    }
}
