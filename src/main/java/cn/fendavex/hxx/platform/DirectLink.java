/*
 * Provides a LAN-only, single-player session link between a host and one client, using TLS 1.2 in
 * which the client trusts the server only by a pinned public-key fingerprint. A Host binds an
 * ephemeral port on a private IPv4 address, accepts sockets on a daemon thread and hands each to a
 * small handshake pool, with a deadline task that closes sockets still pending after CONNECT_MS.
 * After TLS, the client sends magic, room, rules and a ticket or resume token. The host checks
 * these under its own lock and replies with a player id and resume token. Each side then wraps the
 * socket in a Peer, whose writer thread drains a bounded queue and whose reader thread decodes
 * length-prefixed, optionally deflated frames into Listener callbacks.
 */
package cn.fendavex.hxx.platform;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Direct room transport: LAN-only, pinned TLS 1.2, single-session. */
final class DirectLink {
  /**
   * MAX_COMMAND bounds client-to-host frames, which the host reads with this limit. MAX_STATE
   * bounds host-to-client frames and the total raw bytes a Peer may hold queued.
   */
  static final int MAX_COMMAND = 32 * 1024;
  static final int MAX_STATE = 2 * 1024 * 1024;
  private static final int MAGIC = 0x48584431; // HXD1
  private static final int CONNECT_MS = 4000;
  /**
   * Once a Peer starts, this becomes the socket read timeout, so a reader that waits 15 s without
   * a frame ends the peer with "Peer timed out".
   */
  private static final int IDLE_MS = 15000;
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * opened runs on the thread that calls Peer.start, which is a handshake pool thread on the host.
   * message runs on the reader thread. closed runs at most once per peer, because Peer.close is
   * guarded by compareAndSet.
   */
  interface Listener {
    void opened(Peer peer, boolean resumed);
    void message(Peer peer, byte[] data, boolean binary);
    void closed(Peer peer, String reason);
  }

  /**
   * platform and digest must each be exactly 64 lowercase hex characters. version must be 'v', a
   * digit, then up to 79 lowercase letters, digits or hyphens, so "v2-beta" passes and "V2" fails.
   * The host rejects a client unless same() holds on all three fields.
   */
  static final class Rules {
    final String platform, version, digest;
    Rules(String platform, String version, String digest) throws IOException {
      if (!hex(platform, 64) || !hex(digest, 64) || version == null || !version.matches("v[0-9][a-z0-9-]{0,79}")) {
        throw new IOException("Invalid direct rule identity");
      }
      this.platform = platform;
      this.version = version;
      this.digest = digest;
    }

    boolean same(Rules other) {
      return platform.equals(other.platform) && version.equals(other.version) && digest.equals(other.digest);
    }
  }

  /**
   * address must pass localAddress with loopback refused. port must be 1024 to 65535, pin 64 hex,
   * room 32 hex and ticket 64 hex, which are the same checks connect applies. rules is stored as
   * given.
   */
  static final class Invitation {
    final String address, pin, room, ticket;
    final Rules rules;
    final int port;
    Invitation(String address, int port, String pin, String room, String ticket, Rules rules) throws IOException {
      localAddress(address, false);
      if (port < 1024 || port > 65535 || !hex(pin, 64) || !hex(room, 32) || !hex(ticket, 64)) {
        throw new IOException("Invalid direct invitation");
      }
      this.address = address;
      this.port = port;
      this.pin = pin;
      this.room = room;
      this.ticket = ticket;
      this.rules = rules;
    }
  }

  /**
   * Yields 2 * bytes lowercase hex characters, so randomHex(16) fits the 32-character room check
   * and randomHex(32) fits the 64-character ticket and resume checks.
   */
  static String randomHex(int bytes) {
    byte[] value = new byte[bytes];
    RANDOM.nextBytes(value);
    return toHex(value);
  }

  /**
   * SHA-256 of the encoded key gives 64 lowercase hex characters, the format every pin is checked
   * against.
   */
  static String fingerprint(PublicKey key) throws GeneralSecurityException {
    return toHex(MessageDigest.getInstance("SHA-256").digest(key.getEncoded()));
  }

  static InetAddress localAddress(String raw, boolean allowHostLoopback) throws IOException {
    if (raw == null || !raw.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) throw new IOException("Numeric LAN IPv4 required");
    String[] parts = raw.split("\\.");
    byte[] value = new byte[4];
    for (int i = 0; i < 4; i++) {
      int part = Integer.parseInt(parts[i]);
      if (part > 255 || !Integer.toString(part).equals(parts[i])) throw new IOException("Invalid LAN IPv4");
      value[i] = (byte) part;
    }
    InetAddress address = InetAddress.getByAddress(value);
    if (!address.isSiteLocalAddress() && !(allowHostLoopback && address.isLoopbackAddress())) {
      throw new IOException("Private LAN address required");
    }
    if (address.isAnyLocalAddress() || address.isMulticastAddress() || (value[3] & 0xff) == 0xff) {
      throw new IOException("Unicast address required");
    }
    return address;
  }

  /**
   * The trust manager ignores issuers entirely. A server is accepted only if the chain holds 1 to
   * 3 certificates and the leaf's key fingerprint matches the pin in a time-constant comparison.
   * The leaf must also be within its validity dates. Client certificates are always refused.
   */
  static SSLContext pinnedContext(String pin) throws GeneralSecurityException {
    if (!hex(pin, 64)) throw new GeneralSecurityException("Invalid host pin");
    X509TrustManager manager = new X509TrustManager() {
      public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
        throw new CertificateException("No client certificate admission");
      }
      public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
        try {
          if (chain == null || chain.length == 0 || chain.length > 3 || !equal(pin, fingerprint(chain[0].getPublicKey()))) {
            throw new CertificateException("Host fingerprint mismatch");
          }
          chain[0].checkValidity();
        } catch (GeneralSecurityException e) {
          throw new CertificateException("Host certificate rejected", e);
        }
      }
      // An empty issuer list means no certificate authority is offered.
      public X509Certificate[] getAcceptedIssuers() {return new X509Certificate[0];}
    };
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, new TrustManager[] {manager}, RANDOM);
    return context;
  }

  /**
   * ticket, expires, resume, player and active are read and written only under this object's
   * monitor. allowed and battle are volatile and are also written under it. The accept thread,
   * handshake pool and deadline executor all die with close().
   */
  static final class Host implements AutoCloseable {
    final String room = randomHex(16), pin;
    final Rules rules;
    private final Listener listener;
    private final Clock clock;
    private final boolean allowHostLoopback;
    private final SSLServerSocket server;
    /**
     * Each accepted socket maps to its pending deadline task until its handshake attempt ends, so
     * close() can shut sockets still mid-handshake.
     */
    private final ConcurrentMap<SSLSocket, ScheduledFuture<?>> pending = new ConcurrentHashMap<>();
    private final ThreadPoolExecutor handshakes;
    private final ScheduledThreadPoolExecutor deadlines;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * New admissions need allowed true and battle false. A resume is refused only when both
     * allowed and battle are false.
     */
    private volatile boolean allowed = true, battle;
    /**
     * resume and player are created on the first successful admission and kept after a disconnect,
     * so the same client can later present the token to reconnect.
     */
    private String resume;
    private String player;
    private String ticket;
    private long expires;
    private Peer active;

    Host(SSLContext context, String pin, Rules rules, InetAddress address, Listener listener,
         Clock clock, boolean allowHostLoopback) throws IOException {
      if (!hex(pin, 64)) throw new IOException("Invalid local certificate pin");
      localAddress(address.getHostAddress(), allowHostLoopback);
      this.pin = pin;
      this.rules = rules;
      this.listener = listener;
      this.clock = clock;
      this.allowHostLoopback = allowHostLoopback;
      server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
      try {
        server.setReuseAddress(false);
        // Port 0 picks an ephemeral port, which port() reports, and the backlog is 2. Closing on
        // failure keeps the server socket from leaking when the constructor throws.
        server.bind(new InetSocketAddress(address, 0), 2);
      } catch (IOException error) {
        server.close();
        throw error;
      }
      // At most two handshakes run at once, with two more queued.
      handshakes = new ThreadPoolExecutor(1, 2, 10L, TimeUnit.SECONDS,
          new ArrayBlockingQueue<>(2), daemonFactory("hxx-direct-auth"));
      // Cancelled deadlines are removed from the queue at once instead of lingering for
      // CONNECT_MS.
      deadlines = new ScheduledThreadPoolExecutor(1, daemonFactory("hxx-direct-deadline"));
      deadlines.setRemoveOnCancelPolicy(true);
      // When close() shuts the server socket, accept throws with closed already set, so the loop
      // exits quietly. Any other accept failure closes the whole host.
      daemonFactory("hxx-direct-accept").newThread(() -> {
        while (!closed.get()) {
          try {
            SSLSocket socket = (SSLSocket) server.accept();
            try {
              // Close sockets that do not finish the handshake in time.
              pending.put(socket, deadlines.schedule(() -> closeSocket(socket),
                  CONNECT_MS, TimeUnit.MILLISECONDS));
              // close() may have iterated pending between accept and put, so re-checking here
              // keeps a late socket from staying open.
              if (closed.get()) {
                clearPending(socket);
                closeSocket(socket);
              } else {
                handshakes.execute(() -> accept(socket));
              }
            } catch (RejectedExecutionException e) {
              clearPending(socket);
              closeSocket(socket);
            }
          } catch (IOException e) {
            if (!closed.get()) close();
          }
        }
      }).start();
    }

    Host(SSLContext context, String pin, Rules rules, InetAddress address, Listener listener) throws IOException {
      this(context, pin, rules, address, listener, MONOTONIC, false);
    }

    int port() {return server.getLocalPort();}

    /**
     * A ticket is issued only before any player has been admitted (resume null) and while no peer
     * is active. It expires 120000 ms of clock time later, and a new call replaces the previous
     * one.
     */
    synchronized String invite() throws IOException {
      if (closed.get() || !allowed || battle || active != null || resume != null) {
        throw new IOException("Direct admission unavailable");
      }
      ticket = randomHex(32);
      expires = clock.millis() + 120000L;
      return ticket;
    }

    /**
     * Turning admission off drops any outstanding ticket, and turning it back on does not restore
     * it.
     */
    synchronized void allowed(boolean value) {
      allowed = value;
      if (!value) ticket = null;
    }

    synchronized void battle(boolean value) {
      battle = value;
      if (value) ticket = null;
    }

    synchronized boolean connected() {return active != null && !active.closed.get();}

    /**
     * Runs on a handshake pool thread. The peer address is checked before TLS starts, and reads
     * are bounded by the CONNECT_MS timeout set in configure. The admission decision is taken
     * under the lock, so two concurrent attempts cannot both become active.
     */
    private void accept(SSLSocket socket) {
      Peer peer = null;
      boolean resumed = false;
      boolean done = false;
      try {
        String address = socket.getInetAddress().getHostAddress();
        // Loopback peers are accepted only when the Host was created to allow them.
        localAddress(address, allowHostLoopback);
        configure(socket);
        socket.startHandshake();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        if (in.readInt() != MAGIC || !equal(room, readField(in))) throw new IOException("Wrong direct session");
        Rules offered = readRules(in);
        String presented = readField(in);
        synchronized (this) {
          // Only one open peer at a time: a second connection is refused while the current one is
          // not closed, even if it holds a valid token.
          if (closed.get() || !rules.same(offered) || active != null && !active.closed.get()) {
            throw new IOException("Room occupied or rules mismatch");
          }
          // A fresh ticket is checked against expiry with >=: issued at t=1000, it expires at
          // 121000 and is refused when presented at exactly 121000.
          resumed = resume != null && equal(resume, presented);
          if (resumed ? (!allowed && !battle)
              : (!allowed || battle || ticket == null || clock.millis() >= expires
                  || !equal(ticket, presented))) {
            throw new IOException("Invitation expired or denied");
          }
          // The first admission consumes the ticket, so it is single-use. It also creates the
          // resume token and player id that later resumes reuse.
          if (!resumed) {
            ticket = null;
            resume = randomHex(32);
            player = randomHex(16);
          }
          // Cleanup clears active only if it still belongs to this socket, so a late close of an
          // older peer cannot drop a newer one.
          peer = new Peer(socket, in, out, true, player, resume, listener,
              () -> disconnected(socket));
          active = peer;
        }
        // The reply is written outside the lock, and a write failure lands in the catch below.
        out.writeInt(MAGIC);
        writeField(out, peer.player);
        writeField(out, peer.resumeToken);
        out.flush();
        // done is set before start, so a failure inside start keeps the issued resume token.
        done = true;
        clearPending(socket);
        peer.start(resumed);
      } catch (Exception rejected) {
        // If a first admission fails before done, the resume token and player id are forgotten so
        // invite() works again. peer.close then clears active through its cleanup.
        if (peer != null) {
          synchronized (this) {
            if (!done && !resumed && active == peer) {
              resume = null;
              player = null;
            }
          }
          peer.close("Handshake failed");
        } else {
          closeSocket(socket);
        }
      } finally {
        // Never leave the socket in the pending map once the attempt ends.
        clearPending(socket);
      }
    }

    private void clearPending(SSLSocket socket) {
      ScheduledFuture<?> timeout = pending.remove(socket);
      if (timeout != null) timeout.cancel(false);
    }

    private synchronized void disconnected(SSLSocket socket) {
      if (active != null && active.socket == socket) active = null;
    }

    /**
     * Idempotent through compareAndSet. The server socket closes first so the accept loop stops,
     * then the executors stop and pending sockets close. The active peer is closed after the
     * monitor is released, and its cleanup re-enters disconnected().
     */
    @Override public void close() {
      if (!closed.compareAndSet(false, true)) return;
      closeSocket(server);
      handshakes.shutdownNow();
      deadlines.shutdownNow();
      for (SSLSocket socket : pending.keySet()) closeSocket(socket);
      pending.clear();
      Peer current;
      synchronized (this) {
        ticket = null;
        resume = null;
        current = active;
        active = null;
      }
      if (current != null) current.close("Host closed");
    }
  }

  /**
   * Daemon threads do not keep the JVM alive after other threads finish.
   */
  private static ThreadFactory daemonFactory(String name) {
    return runnable -> {
      Thread thread = new Thread(runnable, name);
      thread.setDaemon(true);
      return thread;
    };
  }

  private static void closeSocket(Closeable socket) {
    try {socket.close();} catch (IOException ignored) {}
  }

  interface Clock {long millis();}
  /**
   * nanoTime is only meaningful as a difference, so expiry and rate windows compare two readings
   * from this clock.
   */
  private static final Clock MONOTONIC = () -> System.nanoTime() / 1_000_000L;

  /**
   * Uses the variant that refuses a loopback host address.
   */
  static Peer connect(String address, int port, String pin, String room, String ticket,
                      Rules rules, Listener listener) throws Exception {
    return connect(address, port, pin, room, ticket, rules, listener, false);
  }

  // The last argument lets the host address be a loopback address.
  static Peer connect(String address, int port, String pin, String room, String ticket,
                      Rules rules, Listener listener, boolean allowHostLoopback) throws Exception {
    InetAddress host = localAddress(address, allowHostLoopback);
    if (port < 1024 || port > 65535 || !hex(room, 32) || !hex(ticket, 64)) {
      throw new IOException("Invalid direct session");
    }
    SSLSocket socket = (SSLSocket) pinnedContext(pin).getSocketFactory().createSocket();
    // The watchdog closes the socket after CONNECT_MS, bounding connect, TLS handshake and reply
    // together. It is shut down before returning so a successful socket stays open, and finally
    // shuts it down on failure too.
    ScheduledThreadPoolExecutor watchdog = new ScheduledThreadPoolExecutor(
        1, daemonFactory("hxx-direct-connect-deadline"));
    watchdog.schedule(() -> closeSocket(socket), CONNECT_MS, TimeUnit.MILLISECONDS);
    try {
      socket.connect(new InetSocketAddress(host, port), CONNECT_MS);
      configure(socket);
      socket.startHandshake();
      DataInputStream in = new DataInputStream(socket.getInputStream());
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      // The write order matches what Host.accept reads: magic, room, platform, version, digest,
      // then the token. A resume token received earlier is also 64 hex, so it can be passed as
      // ticket to reconnect.
      out.writeInt(MAGIC);
      writeField(out, room);
      writeRules(out, rules);
      writeField(out, ticket);
      out.flush();
      if (in.readInt() != MAGIC) throw new IOException("Direct handshake rejected");
      String id = readField(in), resume = readField(in);
      // The host's reply must be a 32-hex player id and a 64-hex resume token.
      if (!hex(id, 32) || !hex(resume, 64)) throw new IOException("Invalid peer identity");
      watchdog.shutdownNow();
      // The client side has no host state to clear, so its cleanup does nothing.
      Peer peer = new Peer(socket, in, out, false, id, resume, listener, () -> {});
      peer.start(false);
      return peer;
    } catch (Exception e) {
      closeSocket(socket);
      throw e;
    } finally {
      watchdog.shutdownNow();
    }
  }

  /**
   * sent and received count raw payload bytes. The wire counters add the 12-byte header and count
   * compressed size.
   */
  static final class Peer implements AutoCloseable {
    final String player, resumeToken;
    private final SSLSocket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final boolean hostSide;
    private final Listener listener;
    private final Runnable cleanup;
    /**
     * Holds at most 64 frames. pendingBytes, guarded by this Peer's monitor, tracks raw bytes
     * queued but not yet written, capped at MAX_STATE.
     */
    private final ArrayBlockingQueue<Frame> outgoing = new ArrayBlockingQueue<>(64);
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicLong sent = new AtomicLong(), received = new AtomicLong();
    private final AtomicLong wireSent = new AtomicLong(), wireReceived = new AtomicLong();
    private Thread writer, reader;
    private int pendingBytes;

    Peer(SSLSocket socket, DataInputStream in, DataOutputStream out, boolean hostSide,
         String player, String resumeToken, Listener listener, Runnable cleanup) {
      this.socket = socket;
      this.in = in;
      this.out = out;
      this.hostSide = hostSide;
      this.player = player;
      this.resumeToken = resumeToken;
      this.listener = listener;
      this.cleanup = cleanup;
    }

    /**
     * The idle timeout replaces the handshake timeout. The writer starts before opened so sends
     * made inside the callback drain. The reader starts only after opened returns, so no message
     * precedes it. A RuntimeException from opened closes the peer.
     */
    private void start(boolean resumed) throws IOException {
      socket.setSoTimeout(IDLE_MS);
      if (closed.get()) return;
      writer = daemonFactory("hxx-direct-write").newThread(() -> {
        // One Deflater is reused by the writer thread for every frame and released when the thread
        // ends.
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try {
          while (!closed.get()) {
            Frame frame = outgoing.take();
            wireSent.addAndGet(writeFrame(out, frame.data, frame.binary, deflater));
            sent.addAndGet(frame.data.length);
            synchronized (Peer.this) {
              // Clamped at zero because close() resets pendingBytes while a frame may still be
              // mid-write.
              pendingBytes = Math.max(0, pendingBytes - frame.data.length);
            }
          }
        } catch (InterruptedException ignored) {
          Thread.currentThread().interrupt();
        } catch (IOException e) {
          close("Send interrupted");
        } finally {
          deflater.end();
        }
      });
      reader = daemonFactory("hxx-direct-read").newThread(() -> {
        Inflater inflater = new Inflater();
        // Host-side fixed window of 30 frames per 1000 ms. Thirty frames by t=500 pass, a 31st at
        // t=500 closes the peer, and a frame at t=1000 starts a new window.
        long windowStart = MONOTONIC.millis();
        int commands = 0;
        try {
          while (!closed.get()) {
            Frame frame = readFrame(in, hostSide ? MAX_COMMAND : MAX_STATE, inflater);
            if (closed.get()) return;
            if (hostSide) {
              long at = MONOTONIC.millis();
              if (at - windowStart >= 1000L) {
                windowStart = at;
                commands = 0;
              }
              if (++commands > 30) throw new IOException("Command rate exceeded");
            }
            // The host accepts only text frames. Text must be valid UTF-8: the REPORT decoder
            // throws a CharacterCodingException, which closes the peer, and its decoded result is
            // discarded.
            if (hostSide && frame.binary) throw new IOException("Commands must be JSON text");
            if (!frame.binary) StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(frame.data));
            received.addAndGet(frame.data.length);
            wireReceived.addAndGet(frame.wireBytes);
            listener.message(Peer.this, frame.data, frame.binary);
          }
        } catch (Exception e) {
          // Any failure, including an exception thrown from message, ends the peer. A read idle
          // for IDLE_MS surfaces as SocketTimeoutException.
          close(e instanceof SocketTimeoutException ? "Peer timed out" : "Peer disconnected");
        } finally {
          inflater.end();
        }
      });
      writer.start();
      try {
        listener.opened(this, resumed);
        if (!closed.get()) reader.start();
      } catch (RuntimeException e) {
        close("Peer callback failed");
      }
    }

    /**
     * The char count is checked first, and enqueue re-checks the UTF-8 byte count. For example,
     * 20000 two-byte characters pass here but make 40000 bytes, which enqueue refuses for a
     * client. Empty text returns false.
     */
    boolean send(String text) {
      if (text == null || text.length() > (hostSide ? MAX_STATE : MAX_COMMAND)) return false;
      return enqueue(text.getBytes(StandardCharsets.UTF_8), false);
    }

    /**
     * Only the host may send binary. The copy lets the caller reuse its array while the frame
     * waits in the queue.
     */
    boolean sendBinary(byte[] data) {
      if (!hostSide || data == null || data.length > MAX_STATE) return false;
      return enqueue(data.clone(), true);
    }

    /**
     * An empty or oversized payload returns false and leaves the peer open. A full queue, or more
     * than MAX_STATE bytes pending, closes the peer instead. That close happens after the monitor
     * is released.
     */
    private boolean enqueue(byte[] data, boolean binary) {
      if (data.length == 0 || data.length > (hostSide ? MAX_STATE : MAX_COMMAND)) return false;
      synchronized (this) {
        if (closed.get()) return false;
        if (pendingBytes + data.length <= MAX_STATE && outgoing.offer(new Frame(data, binary, 0))) {
          pendingBytes += data.length;
          return true;
        }
      }
      close("Peer too slow; snapshot required");
      return false;
    }
    synchronized int bufferedBytes() {return pendingBytes;}
    long sentBytes() {return sent.get();}
    long receivedBytes() {return received.get();}
    long sentWireBytes() {return wireSent.get();}
    long receivedWireBytes() {return wireReceived.get();}
    boolean isClosed() {return closed.get();}

    @Override public void close() {close("Peer closed");}
    /**
     * Closing the socket unblocks reader and writer I/O, and the interrupt wakes a writer blocked
     * in take. listener.closed runs even if cleanup throws, and its own RuntimeExceptions are
     * ignored.
     */
    void close(String reason) {
      if (!closed.compareAndSet(false, true)) return;
      closeSocket(socket);
      if (writer != null) writer.interrupt();
      if (reader != null) reader.interrupt();
      outgoing.clear();
      synchronized (Peer.this) {pendingBytes = 0;}
      try {
        cleanup.run();
      } finally {
        try {listener.closed(this, reason);} catch (RuntimeException ignored) {}
      }
    }
  }

  static final class Frame {
    final byte[] data;
    final boolean binary;
    final int wireBytes;

    Frame(byte[] data, boolean binary, int wireBytes) {
      this.data = data;
      this.binary = binary;
      this.wireBytes = wireBytes;
    }
  }

  /** Writes one independently framed, bounded, compressed protocol message. */
  static int writeFrame(DataOutputStream out, byte[] data, boolean binary,
                        Deflater deflater) throws IOException {
    // The header is flags (bit 0 compressed, bit 1 binary), raw length and wire length, then the
    // payload, and the return value is 12 plus the wire length. A 5000-byte text compressing to
    // 800 bytes writes 1, 5000, 800 and returns 812. The output buffer is only data.length long,
    // so output that does not fit leaves finished() false and the raw bytes are sent.
    if (data.length < 1 || data.length > MAX_STATE) throw new IOException("Direct frame limit");
    int flags = binary ? 2 : 0;
    byte[] wire = data;
    // Keep small frames raw, and reject any compressed result that is not a
    // strict improvement.
    if (data.length >= 1024) {
      deflater.reset();
      deflater.setInput(data);
      deflater.finish();
      byte[] smaller = new byte[data.length];
      int written = deflater.deflate(smaller);
      if (deflater.finished() && written < data.length) {
        wire = Arrays.copyOf(smaller, written);
        flags |= 1;
      }
    }
    out.writeInt(flags);
    out.writeInt(data.length);
    out.writeInt(wire.length);
    out.write(wire);
    out.flush();
    return 12 + wire.length;
  }

  /**
   * Reads one frame without permitting a compressed payload to expand beyond
   * the receiver's limit.
   */
  static Frame readFrame(DataInputStream in, int rawLimit, Inflater inflater) throws IOException {
    // Both lengths are bounded by rawLimit before any allocation. Flags must be 0 to 3, an
    // uncompressed frame needs equal lengths, and a compressed one must be strictly smaller than
    // its raw length.
    int flags = in.readInt();
    int rawLength = in.readInt();
    int wireLength = in.readInt();
    boolean compressed = (flags & 1) != 0;
    boolean binary = (flags & 2) != 0;
    if (flags < 0 || flags > 3 || rawLength < 1 || rawLength > rawLimit
        || wireLength < 1 || wireLength > rawLimit
        || (!compressed && rawLength != wireLength)
        || (compressed && wireLength >= rawLength)) {
      throw new IOException("Direct frame limit");
    }
    byte[] wire = new byte[wireLength];
    in.readFully(wire);
    if (!compressed) return new Frame(wire, binary, 12 + wireLength);
    inflater.reset();
    inflater.setInput(wire);
    byte[] raw = new byte[rawLength];
    int offset = 0;
    try {
      // Inflation stops at rawLength or when no output is produced. The stream must then have
      // yielded exactly rawLength bytes, finished, and left no input. A stream that would produce
      // 6000 bytes under a 5000 header fills 5000, is not finished, and is rejected.
      while (offset < rawLength) {
        int count = inflater.inflate(raw, offset, rawLength - offset);
        if (count == 0) break;
        offset += count;
      }
      if (offset != rawLength || !inflater.finished() || inflater.getRemaining() != 0) {
        throw new IOException("Invalid direct compressed frame");
      }
    } catch (DataFormatException e) {
      throw new IOException("Invalid direct compressed frame", e);
    }
    return new Frame(raw, binary, 12 + wireLength);
  }

  /**
   * Limits the socket to TLS 1.2, ECDHE key exchange and AES-GCM suites, and applies CONNECT_MS as
   * the read timeout during the handshake. It fails if the provider supports no such suite.
   */
  private static void configure(SSLSocket socket) throws IOException {
    socket.setEnabledProtocols(new String[] {"TLSv1.2"});
    socket.setTcpNoDelay(true);
    socket.setSoTimeout(CONNECT_MS);
    List<String> suites = new ArrayList<>();
    for (String suite : socket.getSupportedCipherSuites()) {
      if (suite.startsWith("TLS_ECDHE_") && suite.contains("_WITH_AES_") && suite.contains("_GCM_")) {
        suites.add(suite);
      }
    }
    if (suites.isEmpty()) throw new IOException("Authenticated TLS cipher unavailable");
    socket.setEnabledCipherSuites(suites.toArray(new String[0]));
  }

  /**
   * Writes a 2-byte length, then up to 128 ASCII bytes.
   */
  private static void writeField(DataOutputStream out, String value) throws IOException {
    byte[] encoded = value.getBytes(StandardCharsets.US_ASCII);
    if (encoded.length > 128) throw new IOException("Handshake field limit");
    out.writeShort(encoded.length);
    out.write(encoded);
  }

  /**
   * A zero length yields an empty string. Any byte outside printable non-space ASCII (0x21 to
   * 0x7e) is rejected, as is any length over 128.
   */
  private static String readField(DataInputStream in) throws IOException {
    int length = in.readUnsignedShort();
    if (length > 128) throw new IOException("Handshake field limit");
    byte[] encoded = new byte[length];
    in.readFully(encoded);
    for (byte value : encoded) if (value < 0x21 || value > 0x7e) throw new IOException("Invalid handshake text");
    return new String(encoded, StandardCharsets.US_ASCII);
  }

  private static void writeRules(DataOutputStream out, Rules rules) throws IOException {
    writeField(out, rules.platform);
    writeField(out, rules.version);
    writeField(out, rules.digest);
  }

  /**
   * Fields are read in the order writeRules writes them. The Rules constructor re-validates them,
   * so malformed rules from the wire raise IOException.
   */
  private static Rules readRules(DataInputStream in) throws IOException {
    return new Rules(readField(in), readField(in), readField(in));
  }

  /**
   * Requires exactly length characters, lowercase only, so "ABCD" fails, and null fails.
   */
  private static boolean hex(String value, int length) {
    return value != null && value.length() == length && value.matches("[0-9a-f]+");
  }

  /**
   * MessageDigest.isEqual compares in constant time, and a null on either side gives false.
   */
  private static boolean equal(String left, String right) {
    return left != null && right != null && MessageDigest.isEqual(
        left.getBytes(StandardCharsets.US_ASCII), right.getBytes(StandardCharsets.US_ASCII));
  }

  /**
   * Writes the high nibble, then the low one, so byte 0xA5 becomes "a5".
   */
  private static String toHex(byte[] value) {
    char[] chars = "0123456789abcdef".toCharArray();
    char[] out = new char[value.length * 2];
    for (int i = 0; i < value.length; i++) {
      int item = value[i] & 0xff;
      out[i * 2] = chars[item >>> 4];
      out[i * 2 + 1] = chars[item & 15];
    }
    return new String(out);
  }

  /**
   * Only static members are used, so no instance is ever created.
   */
  private DirectLink() {}
}
