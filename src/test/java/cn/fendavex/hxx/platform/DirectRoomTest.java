/*
 * Tests the room layer. Two launched pages host and join a room through the bridge's room calls,
 * exchange text and binary messages, and rejoin with a resume token. DirectLink.readFrame is also
 * checked on its own with hand-built frames, and a separate test checks that the host drops a
 * client that sends too many commands. The event helper waits for an event of a given type,
 * optionally with one field equal to a value.
 */
package cn.fendavex.hxx.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectRoomTest {
    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    private static JSONObject event(Page page, String type, String field, Object value) throws Exception {
        // With a null field only the type is matched; otherwise the value is compared with equals,
        // so its type must match, for example Boolean false against a JSON false.
        return page.event(e -> type.equals(e.optString("type")) && (field == null || value.equals(e.opt(field))));
    }

    /** A hosts, B joins; both ways carry messages; B resumes with its token after leaving. */
    @Test
    public void pagesHostJoinExchangeAndResume() throws Exception {
        try (Page a = Page.launch(); Page b = Page.launch()) {
            // While admission is open, roomHost hands out a ticket; closing admission makes it
            // answer without one and not ok.
            assertTrue(json(a.bridge.roomHost()).has("ticket"));
            assertTrue(json(a.bridge.roomAdmission(false, false)).getBoolean("ok"));
            JSONObject refused = json(a.bridge.roomHost());
            assertFalse(refused.optBoolean("ok", true));
            assertFalse(refused.has("ticket"));
            a.bridge.roomAdmission(true, false);

            JSONObject invitation = json(a.bridge.roomHost());
            assertEquals("10.77.0.1", invitation.getString("address"));
            assertTrue(invitation.getInt("port") > 0);
            // The invitation carries a 64-character pin, a 32-character room id and the rules
            // digest.
            assertEquals(64, invitation.getString("pin").length());
            assertEquals(32, invitation.getString("room").length());
            assertTrue(invitation.getJSONObject("rules").has("digest"));
            assertTrue(json(b.bridge.roomJoin(invitation.toString())).getBoolean("ok"));
            event(a, "room-open", "resumed", false);
            // b's first open event carries the token it later uses to resume.
            String resume = event(b, "room-open", "resumed", false).getString("resume");

            assertTrue(json(b.bridge.roomSend("{\"move\":1}")).getBoolean("ok"));
            event(a, "room-message", "text", "{\"move\":1}");
            // About 8 KB of repeated text (16 characters times 512), which compresses well, so the
            // received wire bytes must be fewer than the payload bytes.
            String state = "{\"board\":\"" + "0123456789abcdef".repeat(512) + "\"}";
            a.bridge.roomSend(state);
            event(b, "room-message", "text", state);
            JSONObject stats = json(b.bridge.roomStats());
            assertTrue(stats.toString(), stats.getLong("receivedWireBytes") < stats.getLong("receivedBytes"));
            // Includes 0, -1 and other byte values to check that base64 binary passes unchanged.
            String binary = Base64.getEncoder().encodeToString(new byte[] {0, 1, -1, 42});
            assertTrue(json(a.bridge.roomSendBinary(binary)).getBoolean("ok"));
            event(b, "room-message", "binary", binary);

            b.bridge.roomClose();
            event(a, "room-closed", null, null);
            // After b closes, the original invitation no longer admits it, but the same invitation
            // with the resume token as its ticket does, and a sees the open as resumed.
            assertFalse(json(b.bridge.roomJoin(invitation.toString())).optBoolean("ok", true));
            assertTrue(json(b.bridge.roomJoin(invitation.put("ticket", resume).toString())).getBoolean("ok"));
            event(a, "room-open", "resumed", true);
        }
    }

    private static DataInputStream frame(int flags, int raw, byte[] wire) throws IOException {
        // Frame layout as read back: three big-endian ints for flags, raw length and wire length,
        // then the wire bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(flags);
        out.writeInt(raw);
        out.writeInt(wire.length);
        out.write(wire);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // The output buffer has 64 bytes beyond the input, enough for the deflate overhead on
        // small or incompressible data, such as 66 bytes for the 2-byte input.
        byte[] out = new byte[data.length + 64];
        int length = deflater.deflate(out);
        deflater.end();
        return Arrays.copyOf(out, length);
    }

    /** Frames over the limit, compressed frames that do not shrink and cut deflate streams fail. */
    @Test
    public void readFrameRefusesOversizedUnshrunkAndTruncatedFrames() throws Exception {
        // One Inflater serves all four reads.
        Inflater inflater = new Inflater();
        int limit = DirectLink.MAX_COMMAND;
        // An uncompressed frame with a raw length one byte over the limit.
        assertThrows(IOException.class, () -> DirectLink.readFrame(frame(0, limit + 1, new byte[limit + 1]), limit, inflater));
        byte[] tiny = "ab".getBytes();
        // Deflating "ab" yields more than its 2 bytes, so a compressed frame that did not shrink
        // is refused.
        assertThrows(IOException.class, () -> DirectLink.readFrame(frame(1, tiny.length, deflate(tiny)), limit, inflater));
        byte[] data = new byte[4096];
        // i*i mod 251 repeats every 251 bytes, so the data compresses and gives a valid compressed
        // frame that reads back exactly.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * i % 251);
        byte[] whole = deflate(data);
        assertArrayEquals(data, DirectLink.readFrame(frame(1, data.length, whole), limit, inflater).data);
        // Half of the deflate stream is too short to inflate to the declared 4096 bytes.
        byte[] cut = Arrays.copyOf(whole, whole.length / 2);
        assertThrows(IOException.class, () -> DirectLink.readFrame(frame(1, data.length, cut), limit, inflater));
    }

    /** The host takes 30 commands within a second and drops the client at the 31st. */
    @Test
    public void hostDisconnectsClientOverCommandRate() throws Exception {
        try (Page a = Page.launch(); Page b = Page.launch()) {
            // b joins with the invitation that roomHost returns.
            b.bridge.roomJoin(a.bridge.roomHost());
            event(a, "room-open", null, null);
            Thread.sleep(1100); // the host's fixed window then starts at the first command
            // One command over the 30 that are taken.
            for (int i = 0; i < 31; i++) b.bridge.roomSend("{\"n\":" + i + "}");
            event(a, "room-closed", null, null);
            // Exactly 30 messages reached a before the client was dropped.
            assertEquals(30, a.events().stream().filter(e -> e.has("text")).count());
            event(b, "room-closed", null, null);
        }
    }
}
