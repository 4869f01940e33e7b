/*
 * Holds one direct-play room for the page: host() starts a DirectLink.Host on the device's LAN
 * address once and returns the invitation JSON, and join() on another device parses that same JSON
 * to connect a DirectLink.Peer. As the DirectLink.Listener it tracks the current peer and forwards
 * the peer's opening, messages and closing to the page as events. Both roles first pass rules(),
 * which checks the platform's direct-play switches and builds the rule set; host, hostAddress and
 * peer are guarded by this object's lock.
 */
package cn.fendavex.hxx.platform;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's direct room: hosts a DirectLink.Host on the LAN address, or joins one from its
 * invitation, and reports the open peer's life and messages as page events.
 */
final class DirectRoom implements DirectLink.Listener, AutoCloseable {
    private final Context context;
    private final DirectClient owner;
    private final DirectNearby.EventSink events;
    private DirectLink.Host host;
    private String hostAddress;
    private DirectLink.Peer peer;

    DirectRoom(Context context, DirectClient owner, DirectNearby.EventSink events) {
        this.context = context;
        this.owner = owner;
        this.events = events;
    }

    /**
     * Checked on every host() and join() call, even when a host already exists, so a room can be
     * refused after direct play is switched off.
     */
    private DirectLink.Rules rules() throws Exception {
        JSONObject info = owner.info();
        // Refused, as nearby commands are, unless the platform permits direct play.
        if (!info.optBoolean("available") || !info.optBoolean("permitted") || !info.optBoolean("enabled"))
            throw new IOException("管理平台未开放直连");
        return new DirectLink.Rules(owner.rules.getString("platform"), owner.rules.getString("version"),
                owner.rules.getString("digest"));
    }

    /**
     * The host is built on the first call and reused after that; each call only rebuilds the
     * reply. Its keys are the ones join() reads, so the other side can be handed the object as it
     * is.
     */
    synchronized JSONObject host() throws Exception {
        DirectLink.Rules rules = rules();
        if (host == null) {
            InetAddress address = DirectNearby.address();
            KeyStore.PrivateKeyEntry entry = DirectNearby.certificate(context);
            host = new DirectLink.Host(DirectNearby.serverContext(entry),
                    DirectLink.fingerprint(entry.getCertificate().getPublicKey()), rules, address, this);
            hostAddress = address.getHostAddress();
        }
        return new JSONObject().put("address", hostAddress).put("port", host.port()).put("pin", host.pin)
                .put("room", host.room).put("ticket", host.invite())
                .put("rules", new JSONObject().put("platform", rules.platform).put("version", rules.version)
                        .put("digest", rules.digest));
    }

    /**
     * Parses the invitation and compares rules before anything touches the network; missing keys
     * throw JSONException through to the caller.
     */
    synchronized void join(String text) throws Exception {
        DirectLink.Rules rules = rules();
        JSONObject value = new JSONObject(text);
        JSONObject offered = value.getJSONObject("rules");
        DirectLink.Invitation invitation = new DirectLink.Invitation(value.getString("address"),
                value.getInt("port"), value.getString("pin"), value.getString("room"), value.getString("ticket"),
                new DirectLink.Rules(offered.getString("platform"), offered.getString("version"),
                        offered.getString("digest")));
        // Mismatched rule sets never connect.
        if (!rules.same(invitation.rules)) throw new IOException("双方游戏版本不同，请先更新");
        // Any previous peer is closed before the new connection is made and stored.
        if (peer != null) peer.close();
        peer = DirectLink.connect(invitation.address, invitation.port, invitation.pin, invitation.room,
                invitation.ticket, invitation.rules, this);
    }

    /**
     * A missing peer and a closed one both count as not connected.
     */
    private synchronized DirectLink.Peer peer() throws IOException {
        if (peer == null || peer.isClosed()) throw new IOException("房间未连接");
        return peer;
    }

    /**
     * Not synchronized: peer() takes the reference under the lock, and the send then runs without
     * it. A false return from the peer becomes an IOException.
     */
    void send(String text) throws IOException {
        if (!peer().send(text)) throw new IOException("房间消息未发送");
    }

    void sendBinary(byte[] data) throws IOException {
        if (!peer().sendBinary(data)) throw new IOException("房间消息未发送");
    }

    /**
     * Only valid after host(); both flags are applied to the running host.
     */
    synchronized void admission(boolean allowed, boolean battle) throws IOException {
        if (host == null) throw new IOException("请先开启直连房间");
        host.allowed(allowed);
        host.battle(battle);
    }

    JSONObject stats() throws Exception {
        DirectLink.Peer current = peer();
        return new JSONObject().put("sentBytes", current.sentBytes()).put("receivedBytes", current.receivedBytes())
                .put("sentWireBytes", current.sentWireBytes()).put("receivedWireBytes", current.receivedWireBytes())
                .put("bufferedBytes", current.bufferedBytes());
    }

    /**
     * Also reached for peers the host accepts, so the field holds whichever peer opened last.
     */
    @Override public void opened(DirectLink.Peer opened, boolean resumed) {
        synchronized (this) {
            peer = opened;
        }
        event("room-open", "player", opened.player, "resume", opened.resumeToken, "resumed", resumed);
    }

    @Override public void message(DirectLink.Peer from, byte[] data, boolean binary) {
        event("room-message", binary ? "binary" : "text",
                binary ? Base64.encodeToString(data, Base64.NO_WRAP) : new String(data, StandardCharsets.UTF_8));
    }

    /**
     * Clears the field only if it still holds this peer, so the late close of a replaced peer
     * cannot drop the current one.
     */
    @Override public void closed(DirectLink.Peer closed, String reason) {
        synchronized (this) {
            if (peer == closed) peer = null;
        }
        event("room-closed", "reason", reason);
    }

    /**
     * Fields are alternating key and value pairs: event("room-closed", "reason", r) sends
     * {"type":"room-closed","reason":r}. A JSON error drops the event without a report.
     */
    private void event(String type, Object... fields) {
        try {
            JSONObject event = new JSONObject().put("type", type);
            for (int i = 0; i < fields.length; i += 2) event.put((String) fields[i], fields[i + 1]);
            events.accept(event);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Takes and clears both fields under the lock, then closes the links after releasing it; a
     * closed() callback that arrives meanwhile finds peer already null. The peer closes before the
     * host.
     */
    @Override public void close() {
        DirectLink.Host closingHost;
        DirectLink.Peer closingPeer;
        synchronized (this) {
            closingHost = host;
            closingPeer = peer;
            host = null;
            peer = null;
        }
        if (closingPeer != null) closingPeer.close();
        if (closingHost != null) closingHost.close();
    }
}
