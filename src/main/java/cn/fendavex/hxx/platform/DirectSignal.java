/*
 * Runs a small TLS signaling exchange between two peers: a Host listens on an ephemeral port with
 * one offer and a token, and a client fetches that offer with fetch and then delivers its reply
 * with answer. Every request starts with MAGIC, an operation byte and five length-prefixed UTF-8
 * fields, which the host compares against its own room, rules and token before it acts. fetch
 * hands out a short-lived reservation credential that answer must echo back. The host accepts one
 * matching answer per offer and passes it to its Listener after closing that connection. Each
 * socket has a forced close after TIMEOUT, and a Cancellation lets another thread abort a client
 * call.
 */
package cn.fendavex.hxx.platform;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

final class DirectSignal {
    /**
     * Written first by every request and every host reply; a reader that gets any other value ends
     * the exchange.
     */
    private static final int MAGIC = 0x48585331;
    /**
     * Caps offer and answer fields at 53,248 UTF-8 bytes; the other fields use smaller per-field
     * caps.
     */
    private static final int MAX_TEXT = 52 * 1024;
    /**
     * Milliseconds, used as the connect timeout, the read timeout and the delay of the forced
     * close that ends a socket whether or not it is still making progress.
     */
    private static final int TIMEOUT = 8_000;
    /**
     * Based on System.nanoTime, so expiry arithmetic does not move with wall-clock changes; Host
     * can be given another Clock instead.
     */
    private static final Clock MONOTONIC = () -> System.nanoTime() / 1_000_000;

    interface Clock {
        long millis();
    }

    /**
     * Daemon threads, so signaling pools never keep the process alive; every thread from one
     * factory gets the same name.
     */
    private static ThreadFactory threads(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Turns the 64 lowercase hex characters of key into 32 bytes, computes HMAC-SHA256 over the
     * UTF-8 bytes of value and returns the 32-byte result as 64 lowercase hex characters.
     */
    static String hmac(String key, String value)
            throws GeneralSecurityException, IOException {
        if (key == null || !key.matches("[0-9a-f]{64}")
                || value == null || value.length() > 128 * 1024) {
            throw new IOException("Invalid proof input");
        }
        byte[] input = value.getBytes(StandardCharsets.UTF_8);
        byte[] secret = new byte[32];
        // The character-count check above is not enough on its own, because one char can take up
        // to three UTF-8 bytes.
        if (input.length > 128 * 1024) {
            throw new IOException("Proof input limit");
        }
        // Each pair of hex digits becomes one byte, for example "ff" parses to 255 and the cast
        // stores it as -1.
        for (int index = 0; index < 32; index++) {
            secret[index] = (byte) Integer.parseInt(
                    key.substring(index * 2, index * 2 + 2), 16);
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        byte[] bytes = mac.doFinal(input);
        // Zeroes this method's copy of the key bytes once the MAC has been computed.
        Arrays.fill(secret, (byte) 0);
        StringBuilder out = new StringBuilder(64);
        for (byte item : bytes) {
            // Masking turns a signed byte such as -1 back into 255, so it prints as "ff" rather
            // than a negative number.
            out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return out.toString();
    }

    /**
     * MessageDigest.isEqual compares the UTF-8 bytes without stopping at the first difference; a
     * null on either side always counts as unequal.
     */
    private static boolean equal(String left, String right) {
        return left != null && right != null && MessageDigest.isEqual(
                left.getBytes(StandardCharsets.UTF_8),
                right.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes a four-byte big-endian length and then the bytes; oversize values throw here, before
     * anything is written, so the peer's matching reader limit is never hit by this side.
     */
    private static void text(DataOutputStream out, String value,
            int maximum) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maximum) {
            throw new IOException("Signaling field limit");
        }
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String text(DataInputStream input, int maximum)
            throws IOException {
        int size = input.readInt();
        // A negative length is rejected along with oversize ones, so the array allocation below
        // cannot fail on a negative size.
        if (size < 0 || size > maximum) {
            throw new IOException("Signaling field limit");
        }
        byte[] bytes = new byte[size];
        input.readFully(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        // Decoding swaps malformed sequences for replacement characters, so if re-encoding gives
        // different bytes, the received bytes were not valid UTF-8.
        if (!Arrays.equals(bytes, value.getBytes(StandardCharsets.UTF_8))) {
            throw new IOException("Invalid signaling UTF-8");
        }
        return value;
    }

    /**
     * Used by both client and host before the handshake: TLS 1.2 only, only ECDHE cipher suites
     * with AES-GCM, and a read timeout so a silent peer cannot block a thread indefinitely.
     */
    private static void configure(SSLSocket socket) throws IOException {
        socket.setEnabledProtocols(new String[] {"TLSv1.2"});
        socket.setSoTimeout(TIMEOUT);
        socket.setTcpNoDelay(true);
        ArrayList<String> suites = new ArrayList<>();
        for (String suite : socket.getSupportedCipherSuites()) {
            if (suite.startsWith("TLS_ECDHE_")
                    && suite.contains("_WITH_AES_")
                    && suite.contains("_GCM_")) {
                suites.add(suite);
            }
        }
        if (suites.isEmpty()) {
            throw new IOException("Authenticated signaling cipher unavailable");
        }
        socket.setEnabledCipherSuites(suites.toArray(new String[0]));
    }

    /**
     * Close errors are ignored because every caller is already discarding the socket.
     */
    private static void closeSocket(Closeable value) {
        try {
            value.close();
        } catch (Exception error) {
        }
    }

    /**
     * Holds checked connection details: port 1024 to 65535, pin and token as 64 lowercase hex
     * characters, and room as 1 to 64 letters, digits, '_' or '-'.
     */
    static final class Target {
        final String address;
        final int port;
        final String pin;
        final String token;
        final String room;
        final DirectLink.Rules rules;

        Target(String address, int port, String pin, String token,
                String room, DirectLink.Rules rules) throws IOException {
            this(address, port, pin, token, room, rules, false);
        }

        Target(String address, int port, String pin, String token,
                String room, DirectLink.Rules rules, boolean allowLoopback)
                throws IOException {
            // The return value is discarded; only an exception thrown by this call affects
            // construction.
            DirectLink.localAddress(address, allowLoopback);
            if (port < 1024 || port > 65535 || pin == null
                    || !pin.matches("[0-9a-f]{64}") || token == null
                    || !token.matches("[0-9a-f]{64}") || room == null
                    || !room.matches("[a-zA-Z0-9_-]{1,64}")
                    || rules == null) {
                throw new IOException("Invalid signaling target");
            }
            this.address = address;
            this.port = port;
            this.pin = pin;
            this.token = token;
            this.room = room;
            this.rules = rules;
        }
    }

    /**
     * Lets another thread abort a fetch or answer by closing its socket. Once closed it stays
     * closed: a later attach closes the new socket and throws, so a cancel that arrives before
     * connecting still takes effect.
     */
    static final class Cancellation implements AutoCloseable {
        private SSLSocket socket;
        private boolean closed;

        synchronized void attach(SSLSocket value) throws IOException {
            if (closed) {
                closeSocket(value);
                throw new IOException("Signaling cancelled");
            }
            socket = value;
        }

        /**
         * Drops the reference without closing; the socket itself is closed by the caller's
         * try-with-resources.
         */
        synchronized void detach() {
            socket = null;
        }

        @Override
        public synchronized void close() {
            closed = true;
            if (socket != null) {
                closeSocket(socket);
            }
            socket = null;
        }
    }

    /**
     * Creates a socket from the context pinned to target.pin and registers it with the
     * cancellation before connecting. It then schedules a forced close TIMEOUT later, a deadline
     * that covers connect, handshake and the whole request, and that is dropped when the caller
     * shuts the scheduler down.
     */
    private static SSLSocket connect(Target target, boolean allowLoopback,
            ScheduledExecutorService scheduler, Cancellation cancellation)
            throws Exception {
        InetAddress address = DirectLink.localAddress(
                target.address, allowLoopback);
        SSLSocket socket = (SSLSocket) DirectLink.pinnedContext(target.pin)
                .getSocketFactory().createSocket();
        // Attaching before connect lets a cancel break a connect or handshake that is still
        // blocked.
        cancellation.attach(socket);
        scheduler.schedule(() -> closeSocket(socket), TIMEOUT,
                TimeUnit.MILLISECONDS);
        try {
            socket.connect(new InetSocketAddress(address, target.port),
                    TIMEOUT);
            configure(socket);
            socket.startHandshake();
            return socket;
        } catch (Exception error) {
            // The caller never receives the socket on this path, so it must be closed here.
            closeSocket(socket);
            throw error;
        }
    }

    /**
     * Field order and caps (64, 64, 80, 64, 64) must match what Host.serve reads, or admission
     * fails.
     */
    private static void header(DataOutputStream out, Target target,
            int operation) throws IOException {
        out.writeInt(MAGIC);
        out.writeByte(operation);
        text(out, target.room, 64);
        text(out, target.rules.platform, 64);
        text(out, target.rules.version, 80);
        text(out, target.rules.digest, 64);
        text(out, target.token, 64);
    }

    /**
     * Result of fetch, kept so that answer can reuse the same target and echo the credential.
     */
    static final class Exchange {
        final Target target;
        final String offer;
        final String credential;

        Exchange(Target target, String offer, String credential) {
            this.target = target;
            this.offer = offer;
            this.credential = credential;
        }
    }

    static Exchange fetch(Target target) throws Exception {
        return fetch(target, false, new Cancellation());
    }

    static Exchange fetch(Target target, boolean allowLoopback)
            throws Exception {
        return fetch(target, allowLoopback, new Cancellation());
    }

    /**
     * Sends operation 1 and expects MAGIC, then a 64-hex credential, then the offer of up to
     * MAX_TEXT bytes.
     */
    static Exchange fetch(Target target, boolean allowLoopback,
            Cancellation cancellation) throws Exception {
        // A per-call scheduler whose only job is the forced close of this call's socket.
        ScheduledExecutorService scheduler =
                Executors.newSingleThreadScheduledExecutor(
                        threads("hxx-signal-fetch"));
        try (SSLSocket socket = connect(
                target, allowLoopback, scheduler, cancellation)) {
            DataOutputStream out = new DataOutputStream(
                    socket.getOutputStream());
            header(out, target, 1);
            out.flush();
            DataInputStream input = new DataInputStream(
                    socket.getInputStream());
            if (input.readInt() != MAGIC) {
                throw new IOException("Invalid signaling response");
            }
            String credential = text(input, 64);
            // Anything other than 64 lowercase hex characters is refused before it can be stored
            // for answer.
            if (!credential.matches("[0-9a-f]{64}")) {
                throw new IOException("Invalid exchange credential");
            }
            return new Exchange(target, text(input, MAX_TEXT), credential);
        } finally {
            // By the time this runs, try-with-resources has already closed the socket; shutdownNow
            // drops the still-pending forced close so it never runs later.
            cancellation.detach();
            scheduler.shutdownNow();
        }
    }

    static void answer(Exchange exchange, String answer) throws Exception {
        answer(exchange, answer, false, new Cancellation());
    }

    static void answer(Exchange exchange, String answer,
            boolean allowLoopback) throws Exception {
        answer(exchange, answer, allowLoopback, new Cancellation());
    }

    /**
     * Sends operation 2 with the header, the credential from fetch and the answer text. It
     * succeeds only if the host replies with MAGIC, which the host writes only after accepting the
     * credential; a rejecting host closes the connection without a reply, so readInt fails.
     */
    static void answer(Exchange exchange, String answer,
            boolean allowLoopback, Cancellation cancellation)
            throws Exception {
        ScheduledExecutorService scheduler =
                Executors.newSingleThreadScheduledExecutor(
                        threads("hxx-signal-answer"));
        try (SSLSocket socket = connect(
                exchange.target, allowLoopback, scheduler, cancellation)) {
            DataOutputStream out = new DataOutputStream(
                    socket.getOutputStream());
            header(out, exchange.target, 2);
            text(out, exchange.credential, 64);
            text(out, answer, MAX_TEXT);
            out.flush();
            DataInputStream input = new DataInputStream(
                    socket.getInputStream());
            if (input.readInt() != MAGIC) {
                throw new IOException("Answer delivery failed");
            }
        } finally {
            cancellation.detach();
            scheduler.shutdownNow();
        }
    }

    /**
     * Receives an accepted answer on a host handler thread, after that peer's socket has been
     * closed.
     */
    interface Listener {
        void answer(String answer);
    }

    /**
     * Accepts signaling peers for one room. An acceptor thread hands each TLS connection to a
     * small handler pool, which runs serve, and each connection gets a forced-close deadline
     * tracked in sockets. Offer state is guarded by the Host's monitor. A generation-checked
     * expiry task closes the whole host when the offer's lifetime runs out, and renew replaces
     * both the offer and that task. close is idempotent and tears everything down, which also ends
     * the accept loop.
     */
    static final class Host implements AutoCloseable {
        /**
         * Every request header must carry this exact token; Target requires it to be 64 lowercase
         * hex characters.
         */
        final String token = DirectLink.randomHex(32);
        final String room;
        final DirectLink.Rules rules;
        private final Listener listener;
        private final SSLServerSocket server;
        private final ThreadPoolExecutor handlers;
        private final ScheduledThreadPoolExecutor deadlines;
        /**
         * Maps each accepted peer to its forced-close task, so finish can cancel that task and
         * close can reach peers still open.
         */
        private final ConcurrentMap<SSLSocket, ScheduledFuture<?>> sockets =
                new ConcurrentHashMap<>();
        private final AtomicBoolean closed = new AtomicBoolean();
        private final Clock clock;
        private final boolean loopback;
        /**
         * offer and expires change on renew; reservation and reservedUntil hold the credential
         * issued by the latest fetch; admitted turns true once an answer is accepted;
         * expiryGeneration lets an old expiry task see that it was replaced.
         */
        private String offer;
        private long expires;
        private String reservation;
        private long reservedUntil;
        private boolean admitted;
        private long expiryGeneration;
        private ScheduledFuture<?> expiryTask;

        Host(SSLContext context, InetAddress bind, String room,
                DirectLink.Rules rules, String offer, long lifetime,
                Listener listener) throws IOException {
            this(context, bind, room, rules, offer, lifetime, listener,
                    MONOTONIC, false);
        }

        Host(SSLContext context, InetAddress bind, String room,
                DirectLink.Rules rules, String offer, long lifetime,
                Listener listener, Clock clock, boolean allowLoopback)
                throws IOException {
            DirectLink.localAddress(bind.getHostAddress(), allowLoopback);
            // Lifetime must be 1 to 120,000 ms and the offer at most MAX_TEXT UTF-8 bytes; rules
            // and listener are not checked here.
            if (room == null || !room.matches("[a-zA-Z0-9_-]{1,64}")
                    || offer == null || offer.getBytes(
                            StandardCharsets.UTF_8).length > MAX_TEXT
                    || lifetime < 1 || lifetime > 120_000) {
                throw new IOException("Invalid signaling offer");
            }
            this.room = room;
            this.rules = rules;
            this.offer = offer;
            this.listener = listener;
            this.clock = clock;
            this.loopback = allowLoopback;
            // expires gates the reserve and answer checks through clock, while the task from
            // scheduleExpiry closes the host after the same delay.
            expires = clock.millis() + lifetime;
            server = (SSLServerSocket) context
                    .getServerSocketFactory().createServerSocket();
            try {
                server.setReuseAddress(false);
                // Port 0 asks for an ephemeral port, which port() reports; the backlog is 2.
                server.bind(new InetSocketAddress(bind, 0), 2);
            } catch (IOException error) {
                // Closes the server socket if bind fails, because construction aborts before any
                // thread exists to do it.
                server.close();
                throw error;
            }
            // At most two serve calls run at once and two more wait; once both are full, execute
            // throws RejectedExecutionException and that peer is closed.
            handlers = new ThreadPoolExecutor(1, 2, 10L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(2), threads("hxx-signal-peer"));
            deadlines = new ScheduledThreadPoolExecutor(1,
                    threads("hxx-signal-deadline"));
            // Each finished peer cancels its deadline, so cancelled tasks are removed at once
            // instead of waiting out their delay in the queue.
            deadlines.setRemoveOnCancelPolicy(true);
            scheduleExpiry(lifetime);
            Thread acceptor = threads("hxx-signal-accept").newThread(() -> {
                while (!closed.get()) {
                    try {
                        SSLSocket peer = (SSLSocket) server.accept();
                        try {
                            // The deadline is registered before hand-off, so a peer stuck in the
                            // queue, the handshake or a read is still closed after TIMEOUT.
                            sockets.put(peer, deadlines.schedule(
                                    () -> closeSocket(peer), TIMEOUT,
                                    TimeUnit.MILLISECONDS));
                            // close may already have swept sockets, so a peer added after that
                            // sweep is closed here instead of being served.
                            if (closed.get()) {
                                finish(peer);
                            } else {
                                handlers.execute(() -> serve(peer));
                            }
                        } catch (RejectedExecutionException rejected) {
                            finish(peer);
                        }
                    } catch (IOException error) {
                        // An accept failure while open shuts the host down; after close, the
                        // closed server socket makes accept throw and the loop exits because
                        // closed is set.
                        if (!closed.get()) {
                            close();
                        }
                    }
                }
            });
            acceptor.start();
        }

        int port() {
            return server.getLocalPort();
        }

        /**
         * Replaces the offer and lifetime and clears admission and reservation, so a fresh
         * fetch-then-answer cycle can run and any credential issued earlier stops matching;
         * returns false and changes nothing once closed.
         */
        synchronized boolean renew(String nextOffer, long lifetime)
                throws IOException {
            if (closed.get()) {
                return false;
            }
            if (nextOffer == null || nextOffer.getBytes(
                    StandardCharsets.UTF_8).length > MAX_TEXT
                    || lifetime < 1 || lifetime > 120_000) {
                throw new IOException("Invalid signaling offer");
            }
            offer = nextOffer;
            expires = clock.millis() + lifetime;
            admitted = false;
            reservation = null;
            // cancel(false) does not stop a task that has already started, but the generation bump
            // in scheduleExpiry makes such a task, once it gets the lock, do nothing.
            expiryTask.cancel(false);
            scheduleExpiry(lifetime);
            return true;
        }

        private synchronized void scheduleExpiry(long lifetime) {
            // The task closes the host only if no later scheduleExpiry has run before it fires.
            long generation = ++expiryGeneration;
            expiryTask = deadlines.schedule(() -> {
                synchronized (this) {
                    if (generation == expiryGeneration) {
                        close();
                    }
                }
            }, lifetime, TimeUnit.MILLISECONDS);
        }

        /**
         * Refuses while closed, already admitted, expired, or while another fetch's reservation is
         * still valid. A reservation lasts 30 s but never past expires: with now 10,000 and
         * expires 25,000, reservedUntil is 25,000, and with expires 90,000 it is 40,000. A lapsed
         * reservation is replaced, which invalidates its credential.
         */
        private synchronized String reserve() throws IOException {
            long now = clock.millis();
            if (closed.get() || admitted || now >= expires
                    || (reservation != null && now < reservedUntil)) {
                throw new IOException("Room occupied or invitation expired");
            }
            reservation = DirectLink.randomHex(32);
            reservedUntil = Math.min(expires, now + 30_000);
            return reservation;
        }

        private void serve(SSLSocket peer) {
            String answer = null;
            try {
                // Runs on a handler thread: checks the peer address, the TLS settings and
                // handshake, and then the header, all before touching any offer state.
                DirectLink.localAddress(peer.getInetAddress().getHostAddress(),
                        loopback);
                configure(peer);
                peer.startHandshake();
                DataInputStream input = new DataInputStream(
                        peer.getInputStream());
                DataOutputStream out = new DataOutputStream(
                        peer.getOutputStream());
                if (input.readInt() != MAGIC) {
                    throw new IOException("Wrong signaling protocol");
                }
                // The operation is read before the header fields but only acted on once they all
                // match.
                int operation = input.readUnsignedByte();
                // Evaluation stops at the first mismatching field and leaves the rest unread; the
                // connection is closed anyway.
                if (!equal(room, text(input, 64))
                        || !equal(rules.platform, text(input, 64))
                        || !equal(rules.version, text(input, 80))
                        || !equal(rules.digest, text(input, 64))
                        || !equal(token, text(input, 64))) {
                    throw new IOException("Signaling admission rejected");
                }
                if (operation == 1) {
                    String credential;
                    String currentOffer;
                    // Nested inside this lock, issuing the credential and reading offer happen
                    // together, so a concurrent renew cannot pair a new credential with the old
                    // offer.
                    synchronized (this) {
                        credential = reserve();
                        currentOffer = offer;
                    }
                    out.writeInt(MAGIC);
                    text(out, credential, 64);
                    text(out, currentOffer, MAX_TEXT);
                    out.flush();
                } else if (operation == 2) {
                    // Both fields are read before taking the lock, so a slow peer never holds the
                    // monitor.
                    String credential = text(input, 64);
                    String received = text(input, MAX_TEXT);
                    synchronized (this) {
                        // An answer is accepted only once per offer, only within both the offer
                        // and the reservation windows, and only with the current credential;
                        // consuming the reservation makes a replay fail.
                        if (closed.get() || admitted || clock.millis() >= expires
                                || clock.millis() >= reservedUntil
                                || !equal(reservation, credential)) {
                            throw new IOException(
                                    "Signaling answer expired or replayed");
                        }
                        admitted = true;
                        reservation = null;
                    }
                    // This acknowledgment is what lets the client's answer() return normally.
                    out.writeInt(MAGIC);
                    out.flush();
                    answer = received;
                } else {
                    throw new IOException("Unknown signaling operation");
                }
            } catch (Exception error) {
            } finally {
                // Runs on every path, including the ignored errors above, so each peer is closed
                // and its deadline cancelled.
                finish(peer);
            }
            // The listener is called outside the lock and after the socket is closed, and it is
            // skipped if the host closed in the meantime, even though admitted is already set.
            if (answer != null && !closed.get()) {
                listener.answer(answer);
            }
        }

        private void finish(SSLSocket socket) {
            // Returns null if close has already cleared the map; the socket is closed either way.
            ScheduledFuture<?> task = sockets.remove(socket);
            if (task != null) {
                task.cancel(false);
            }
            closeSocket(socket);
        }

        @Override
        public void close() {
            // Only the first caller proceeds. Closing the server ends the accept loop, and
            // shutdownNow interrupts handlers and drops pending deadlines and expiry tasks.
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            closeSocket(server);
            handlers.shutdownNow();
            deadlines.shutdownNow();
            for (SSLSocket socket : sockets.keySet()) {
                closeSocket(socket);
            }
            sockets.clear();
            synchronized (this) {
                reservation = null;
            }
        }
    }
}
