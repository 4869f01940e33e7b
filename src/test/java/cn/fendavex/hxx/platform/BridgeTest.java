/*
 * Robolectric tests that launch MainActivity through Page and call its Bridge directly while a
 * local PlatformServer answers. Each test checks the JSON text the bridge returns and, where the
 * server counts something, the effect on the server. A new server and page are started before each
 * test and closed after it.
 */
package cn.fendavex.hxx.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInstaller;
import android.util.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.fendavex.hxx.stubs.PlatformServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's bridge of a launched MainActivity, against the stand-in platform server. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private static final String ORIGIN = "http://10.77.0.1:18770";
    private static final String TWINS = "\"http://10.77.0.1:18778/status\",\"http://10.77.0.1:18779/status\"";
    private PlatformServer server;
    private Page page;

    @Before public void launch() throws Exception {
        server = PlatformServer.start();
        page = Page.launch();
    }

    @After public void close() {
        if (page != null) page.close();
        if (server != null) server.close();
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /** The answer of a refused call: ok false with an error. */
    private static void refused(String answer) throws Exception {
        assertFalse(answer, json(answer).getBoolean("ok"));
        assertFalse(answer, json(answer).getString("error").isEmpty());
    }

    /**
     * endpoints and statusPages are inserted as raw array contents: settings("lan", "", "") gives
     * {"mode":"lan","endpoints":[],"statusPages":[]}.
     */
    private static String settings(String mode, String endpoints, String statusPages) {
        return "{\"mode\":\"" + mode + "\",\"endpoints\":[" + endpoints + "],\"statusPages\":[" + statusPages + "]}";
    }

    /**
     * A valid save answers ok:true and reads back as the same JSON, passed through JSONObject on
     * both sides so the texts compare equal.
     */
    @Test public void connectionsAreSavedOnlyWhenValidAndHealthy() throws Exception {
        String endpoint = settings("lan", "\"" + ORIGIN + "\"", "");
        assertEquals("{\"ok\":true}", page.bridge.saveConnections(endpoint));
        assertEquals(json(endpoint).toString(), page.bridge.connectionSettings());

        String twins = settings("lan", "", TWINS);
        assertEquals("{\"ok\":true}", page.bridge.saveConnections(twins));
        String saved = page.bridge.connectionSettings();
        assertEquals(json(twins).toString(), saved);

        // With healthy twins, only the address rules refuse a wrong port or a public address.
        for (String wrong : new String[] {
                settings("lan", "\"http://10.77.0.1:18778\"", TWINS),
                settings("lan", "\"https://8.8.8.8:18770\"", TWINS),
                settings("lan", "", "\"http://10.77.0.1:18778/status\",\"http://10.77.0.1:18778/status\""),
                settings("wan", "\"" + ORIGIN + "\"", ""),
                ""}) {
            // Every refused save must leave the saved twin settings untouched. The cases are an
            // endpoint on a wrong port, a public address, a repeated status page, the wan mode,
            // and empty text.
            refused(page.bridge.saveConnections(wrong));
            assertEquals(wrong, saved, page.bridge.connectionSettings());
        }
    }

    /**
     * After the server goes down, savedNetworkCheck reports stopped only on its third call. Once
     * stopped, it stays stopped even when the server comes back, and reports the state closed.
     */
    @Test public void networkChecksFollowTheServerAndSavedChecksStopAfterThree() throws Exception {
        assertEquals("online", json(page.bridge.networkCheck()).getString("state"));
        server.close();
        assertEquals("unavailable", json(page.bridge.networkCheck()).getString("state"));

        List<Boolean> stopped = new ArrayList<>();
        for (int i = 0; i < 3; i++) stopped.add(json(page.bridge.savedNetworkCheck()).getBoolean("stopped"));
        assertEquals(List.of(false, false, true), stopped);
        server = PlatformServer.start();
        assertEquals("{\"state\":\"closed\",\"stopped\":true}", page.bridge.savedNetworkCheck());
    }

    /**
     * One pending wish reaches the server exactly once, and the answer carries the server's count
     * with pending cleared and submitted set.
     */
    @Test public void pendingWishIsCountedAndMarkedSubmitted() throws Exception {
        JSONObject wish = json(page.bridge.wish("{\"id\":\"w1\",\"pending\":true}"));
        assertEquals(1, server.wishes("w1"));
        assertEquals(1, wish.getInt("wishes"));
        assertFalse(wish.getBoolean("pending"));
        assertTrue(wish.getBoolean("submitted"));
    }

    /**
     * Writes a meta record and one chunk, reads them back, then checks that a prune holding one
     * unacceptable id refuses the whole request: the valid id beside it stays listed and readable.
     * Only a prune of the valid id alone removes it, after which a read answers a null value.
     */
    @Test public void replaysRoundTripAndPruneChecksEveryIdFirst() throws Exception {
        String meta = "{\"id\":\"m1-r1\",\"players\":2}";
        // Includes byte 255, so the chunk must come back unchanged through Base64.
        String encoded = Base64.encodeToString(new byte[] {0, 1, 2, (byte) 255}, Base64.NO_WRAP);
        String list = "{\"action\":\"list\"}";
        String read = "{\"action\":\"read\",\"id\":\"m1-r1\",\"index\":0}";
        assertEquals("{\"ok\":true,\"value\":true}", page.bridge.replay("{\"action\":\"meta\",\"meta\":" + meta + "}"));
        assertEquals("{\"ok\":true,\"value\":true}", page.bridge.replay(
                "{\"action\":\"chunk\",\"id\":\"m1-r1\",\"index\":0,\"compressed\":true,\"encoded\":\"" + encoded + "\"}"));
        JSONObject chunk = json(page.bridge.replay(read)).getJSONObject("value");
        assertEquals(encoded, chunk.getString("encoded"));
        assertTrue(chunk.getBoolean("compressed"));
        assertEquals("[" + json(meta) + "]", json(page.bridge.replay(list)).get("value").toString());

        // The \/ is a JSON escape, so the second id is ../m1-r1.
        refused(page.bridge.replay("{\"action\":\"prune\",\"ids\":[\"m1-r1\",\"..\\/m1-r1\"]}"));
        assertEquals(1, json(page.bridge.replay(list)).getJSONArray("value").length());
        assertEquals(encoded, json(page.bridge.replay(read)).getJSONObject("value").getString("encoded"));

        assertEquals("{\"ok\":true,\"value\":true}", page.bridge.replay("{\"action\":\"prune\",\"ids\":[\"m1-r1\"]}"));
        assertEquals("[]", json(page.bridge.replay(list)).get("value").toString());
        assertTrue(json(page.bridge.replay(read)).isNull("value"));
    }

    /**
     * Offered version 1 gives no update. A corrupt version 2 is refused, leaving neither the
     * downloaded file nor an installer session. A good version 2 answers update:true, and then
     * exactly one session exists and the callback saw it finish successfully.
     */
    @Test public void updateInstallsOnlyANewerVerifiedPackage() throws Exception {
        PackageInstaller installer = page.activity.getPackageManager().getPackageInstaller();
        List<Integer> finished = new ArrayList<>();
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) { }
            @Override public void onBadgingChanged(int id) { }
            @Override public void onActiveChanged(int id, boolean active) { }
            @Override public void onProgressChanged(int id, float progress) { }
            @Override public void onFinished(int id, boolean success) { if (success) finished.add(id); }
        });
        // Where the test expects the download; its absence after a refusal shows the file was
        // removed.
        File apk = new File(page.activity.getCacheDir(), "platform-update.apk");

        server.offerVersion(1);
        assertEquals("{\"ok\":true,\"update\":false}", page.bridge.update());

        server.offerVersion(2);
        server.corruptPackage(true);
        refused(page.bridge.update());
        assertFalse(apk.exists());
        assertTrue(installer.getAllSessions().isEmpty());

        server.corruptPackage(false);
        assertEquals("{\"ok\":true,\"update\":true}", page.bridge.update());
        Page.idle();
        assertEquals(1, installer.getAllSessions().size());
        assertEquals(List.of(installer.getAllSessions().get(0).getSessionId()), finished);
    }
}
