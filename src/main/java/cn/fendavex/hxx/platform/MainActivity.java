/*
 * Runs the platform's one screen: onCreate builds a progress bar, a message line and a WebView,
 * launch() loads game content on a worker thread, and open() points the WebView at the session's
 * origin, where serve() answers from the session's files and DirectClient assets. The page calls
 * in through Bridge, whose methods run off the UI thread and return JSON text, while the
 * direct-play helpers push events into the page through event(). Each launch replaces the one
 * before: closeLaunch() tears down its session, room and nearby play, and a launch counter
 * discards results from launches that were replaced.
 */
package cn.fendavex.hxx.platform;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * The start: a WebView showing the launched game content, with the platform offered to the page
 * as the HxxPlatform bridge and its events delivered through window.hxxPlatformEvent.
 */
public class MainActivity extends Activity {
    /**
     * One worker thread, so launches run one after another; a daemon thread, so it never keeps the
     * process alive.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "hxx-launch");
        thread.setDaemon(true);
        return thread;
    });
    private WebView web;
    private ProgressBar progress;
    private TextView message;
    private ContentClient content;
    private ReplayStore replays;
    private Future<?> loading;
    private String savedOrigin;
    /**
     * Raised on every launch; open() compares the value each launch captured to discard the
     * session of a launch that was replaced.
     */
    private int launches;
    /**
     * Volatile because Bridge methods and serve() read these from WebView threads while open() and
     * closeLaunch() write them on the UI thread.
     */
    private volatile ContentClient.Session session;
    private volatile DirectClient direct;
    private volatile DirectNearby nearby;
    private volatile DirectRoom room;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        savedOrigin = state == null ? null : state.getString("origin");
        // A saved origin that RetiredRelay matches is dropped, so the launch runs without it.
        if (RetiredRelay.matches(savedOrigin)) savedOrigin = null;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        message = new TextView(this);
        message.setVisibility(TextView.GONE);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // Exposed to the page as window.HxxPlatform.
        web.addJavascriptInterface(new Bridge(), "HxxPlatform");
        web.setWebViewClient(new WebViewClient() {
            // Called off the UI thread; a null result lets the WebView fetch the URL itself.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return serve(request.getUrl().toString(), request.getUrl().getPath());
            }
        });
        layout.addView(progress);
        layout.addView(message);
        // Height 0 with weight 1 gives the WebView all the space left under the progress bar and
        // the message.
        layout.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        // If the content client or the replay store cannot be created, only the message is shown
        // and no launch starts.
        try {
            content = new ContentClient(this);
            replays = new ReplayStore(getFilesDir());
        } catch (Exception error) {
            failed(error.getMessage());
            return;
        }
        launch(true);
    }

    /**
     * Cancels and tears down whatever the previous launch had, then loads on the worker. The
     * origin is copied now, so a later change to savedOrigin does not reach this launch.
     */
    private void launch(boolean multiplayer) {
        if (loading != null) loading.cancel(true);
        closeLaunch();
        progress.setProgress(0);
        message.setVisibility(TextView.GONE);
        String origin = savedOrigin;
        int launch = ++launches;
        loading = loader.submit(() -> {
            ContentClient.Session loaded = null;
            try {
                // Progress is reported on the worker and posted to the UI thread; (3, 10) shows 3
                // of 10.
                loaded = content.start(origin, multiplayer, (completed, total) -> runOnUiThread(() -> {
                    progress.setMax(total);
                    progress.setProgress(completed);
                }));
                DirectClient verified = null;
                try {
                    verified = new DirectClient(this, content, loaded.version);
                } catch (Exception refused) {
                    // Direct play stays unavailable; the page learns it from directInfo().
                }
                // Final copies for the UI lambda.
                ContentClient.Session opened = loaded;
                DirectClient client = verified;
                runOnUiThread(() -> open(launch, opened, client));
            } catch (Exception error) {
                // A session opened before a later step threw is closed here, because open() never
                // receives it.
                if (loaded != null) loaded.close();
                runOnUiThread(() -> failed(error.getMessage()));
            }
        });
    }

    private void open(int launch, ContentClient.Session loaded, DirectClient client) {
        // A destroyed activity or a newer launch means this session is not wanted, so it is closed
        // rather than shown.
        if (isDestroyed() || launch != launches) {
            loaded.close();
            return;
        }
        session = loaded;
        // An offline session leaves the saved origin as it was, so an earlier online origin
        // survives an offline start.
        if (!loaded.offline) savedOrigin = loaded.origin;
        direct = client;
        // Nearby play and the room exist only when DirectClient was created; otherwise direct()
        // and room() refuse.
        if (client != null) {
            nearby = new DirectNearby(this, client, this::event);
            room = new DirectRoom(this, client, this::event);
        }
        // Set before the load, so the entry page's first request carries the cookie.
        if (loaded.launchCookie != null) CookieManager.getInstance().setCookie(loaded.origin, loaded.launchCookie);
        web.loadUrl(loaded.origin + "/" + loaded.entry);
    }

    private void failed(String text) {
        message.setText(text == null ? "Launch failed" : text);
        message.setVisibility(TextView.VISIBLE);
    }

    /** Closes what the last launch opened: nearby play, the room and the content session. */
    private void closeLaunch() {
        if (nearby != null) nearby.close();
        if (room != null) room.close();
        if (session != null) session.close();
        nearby = null;
        room = null;
        session = null;
        // direct is cleared too, so serve() stops handing out direct/ assets and directInfo()
        // answers {}.
        direct = null;
    }

    /**
     * Answers only URLs under the current session's origin. The path, minus its leading slash,
     * must be a listed session file or, under direct/, an asset from DirectClient; for example
     * origin/direct/x.js asks direct.asset("x.js"). Any miss or read error returns null, which
     * hands the request back to the WebView.
     */
    private WebResourceResponse serve(String url, String path) {
        ContentClient.Session current = session;
        // The session is read once, so a launch replaced mid-request cannot mix two sessions in
        // one answer.
        if (current == null || path == null || !url.startsWith(current.origin + "/")) return null;
        String name = path.substring(1);
        try {
            byte[] bytes = null;
            // Only names in the session's file list are read from its directory.
            if (current.files.contains(name)) {
                bytes = Files.readAllBytes(new File(current.directory, name).toPath());
            } else if (name.startsWith("direct/") && direct != null) {
                bytes = direct.asset(name.substring("direct/".length()));
            }
            if (bytes == null) return null;
            return new WebResourceResponse(type(name), "UTF-8", new ByteArrayInputStream(bytes));
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Picks the type by the text after the last dot: app.min.js gives js. A name with no dot gives
     * lastIndexOf -1, so the whole name is compared and falls through to the default.
     */
    private static String type(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "html": return "text/html";
            case "js": return "application/javascript";
            case "css": return "text/css";
            case "json": return "application/json";
            case "png": return "image/png";
            case "svg": return "image/svg+xml";
            case "wasm": return "application/wasm";
            default: return "application/octet-stream";
        }
    }

    /**
     * Called from any thread by the direct-play helpers and posted to the UI thread for
     * evaluateJavascript. The payload's JSON text is inlined as a JavaScript object literal.
     */
    void event(JSONObject payload) {
        runOnUiThread(() -> web.evaluateJavascript("window.hxxPlatformEvent(" + payload + ")", null));
    }

    /**
     * Only the origin is kept across recreation; the next onCreate launches with it.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("origin", savedOrigin);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        DirectNearby current = nearby;
        // An empty result array, as when the request is interrupted, counts as denied.
        if (current != null) current.cameraPermission(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Reached through the PendingIntent that install() gives the installer session;
     * FLAG_ACTIVITY_SINGLE_TOP delivers it here, to the running activity.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The system installer asks the user to confirm the platform update.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) startActivity(confirm);
        }
    }

    /**
     * Cancels the worker's task before closing what it may have opened; results already posted are
     * caught by the isDestroyed() check in open().
     */
    @Override protected void onDestroy() {
        if (loading != null) loading.cancel(true);
        closeLaunch();
        if (content != null) content.close();
        loader.shutdownNow();
        super.onDestroy();
    }

    private interface Call {
        Object run() throws Exception;
    }

    /**
     * Turns a bridge call into JSON text: the result's toString(), or the failure object for any
     * exception.
     */
    private static String answer(Call call) {
        try {
            return String.valueOf(call.run());
        } catch (Exception error) {
            return failure(error).toString();
        }
    }

    /**
     * Falls back to toString() when the exception has no message, so the error field is always
     * present and non-empty.
     */
    private static JSONObject failure(Exception error) {
        try {
            return new JSONObject().put("ok", false)
                    .put("error", error.getMessage() == null ? error.toString() : error.getMessage());
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("ok", true);
    }

    /**
     * Reads the volatile field once, so one call always works on the same room.
     */
    private DirectRoom room() throws Exception {
        DirectRoom current = room;
        if (current == null) throw new IOException("直连不可用");
        return current;
    }

    /**
     * Streams the APK into a new full-install session in 32 KiB chunks, fsyncs it and commits; the
     * installer's answer comes back later through onNewIntent. The session id doubles as the
     * PendingIntent request code, and FLAG_MUTABLE lets the installer add its status extras. The
     * file is deleted whether or not the commit succeeded, and the update:true answer means only
     * that the session was committed.
     */
    private String install(File apk) throws Exception {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        int id = installer.createSession(new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session install = installer.openSession(id)) {
            try (InputStream input = new FileInputStream(apk);
                 OutputStream output = install.openWrite("platform.apk", 0, apk.length())) {
                byte[] buffer = new byte[32768];
                for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
                install.fsync(output);
            }
            Intent result = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            install.commit(PendingIntent.getActivity(this, id, result,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        } finally {
            apk.delete();
        }
        return ok().put("update", true).toString();
    }

    /** The page's way in: JSON text in and out; failures answer {"ok":false,"error":...}. */
    final class Bridge {
        /**
         * Bridge methods run on a WebView thread, so the relaunch is posted to the UI thread and
         * the call returns at once.
         */
        @JavascriptInterface public void launch(boolean multiplayer) {
            runOnUiThread(() -> MainActivity.this.launch(multiplayer));
        }

        @JavascriptInterface public String connectionSettings() {
            return answer(() -> content.connectionSettings());
        }

        @JavascriptInterface public String saveConnections(String settings) {
            return answer(() -> {
                content.saveConnections(settings);
                return ok();
            });
        }

        @JavascriptInterface public String networkCheck() {
            return answer(() -> content.networkCheck());
        }

        @JavascriptInterface public String savedNetworkCheck() {
            return answer(() -> content.savedNetworkCheck());
        }

        @JavascriptInterface public String wish(String status) {
            return answer(() -> content.wish(new JSONObject(status)));
        }

        @JavascriptInterface public String update() {
            return answer(() -> {
                ContentClient.Session current = session;
                // Online sessions pass their origin to the update check; offline or missing
                // sessions pass null.
                File apk = content.platformUpdate(current == null || current.offline ? null : current.origin);
                return apk == null ? ok().put("update", false) : install(apk);
            });
        }

        /**
         * Handled without answer() so that a LowSpace failure can carry lowSpace:true.
         */
        @JavascriptInterface public String replay(String body) {
            try {
                return ok().put("value", replays.request(body)).toString();
            } catch (ReplayStore.LowSpace error) {
                try {
                    return failure(error).put("lowSpace", true).toString();
                } catch (Exception ignored) {
                    return failure(error).toString();
                }
            } catch (Exception error) {
                return failure(error).toString();
            }
        }

        @JavascriptInterface public String directInfo() {
            DirectClient current = direct;
            // {} when DirectClient could not be created at launch.
            return current == null ? "{}" : current.info().toString();
        }

        @JavascriptInterface public String directPreference(boolean enabled) {
            return answer(() -> new JSONObject().put("ok", DirectClient.preference(MainActivity.this, enabled)));
        }

        @JavascriptInterface public String direct(String line) {
            // Read once, before the lambda; a false from command() is answered as a refusal.
            DirectNearby current = nearby;
            return answer(() -> {
                if (current == null || !current.command(line)) throw new IOException("Direct command refused");
                return ok();
            });
        }

        @JavascriptInterface public String roomHost() {
            return answer(() -> room().host());
        }

        @JavascriptInterface public String roomJoin(String invitation) {
            return answer(() -> {
                room().join(invitation);
                return ok();
            });
        }

        @JavascriptInterface public String roomSend(String text) {
            return answer(() -> {
                room().send(text);
                return ok();
            });
        }

        @JavascriptInterface public String roomSendBinary(String base64) {
            return answer(() -> {
                room().sendBinary(Base64.decode(base64, Base64.NO_WRAP));
                return ok();
            });
        }

        @JavascriptInterface public String roomAdmission(boolean allowed, boolean battle) {
            return answer(() -> {
                room().admission(allowed, battle);
                return ok();
            });
        }

        @JavascriptInterface public String roomStats() {
            return answer(() -> room().stats());
        }

        @JavascriptInterface public String roomClose() {
            return answer(() -> {
                // Closes the room's links but keeps the room itself, so a later roomHost() starts
                // a new host.
                room().close();
                return ok();
            });
        }
    }
}
