/*
 * Starts MainActivity under Robolectric and lets a test act as the loaded page, through its
 * WebView, the "HxxPlatform" JavaScript interface, the last loaded URL and the scripts the app
 * evaluated. launch installs the key store provider and signs the app package before the activity
 * is built, so both are ready during its startup. Every wait idles the main looper and polls every
 * 20 ms for up to 20 seconds, then fails with an AssertionError.
 */
package cn.fendavex.hxx.platform;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import cn.fendavex.hxx.stubs.AndroidKeyStoreStandIn;
import cn.fendavex.hxx.stubs.HostPackages;
import cn.fendavex.hxx.stubs.HostWebView;
import cn.fendavex.hxx.stubs.Launch;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** Drives a launched MainActivity as its page would: the bridge, the loaded URL, the events. */
final class Page implements AutoCloseable {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    final MainActivity.Bridge bridge;

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        web = Launch.webView(activity.getWindow().getDecorView());
        // The cast requires the object registered under "HxxPlatform" to be a MainActivity.Bridge.
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("HxxPlatform");
    }

    /** Starts MainActivity and waits for its first launch to load a URL. */
    static Page launch() throws Exception {
        AndroidKeyStoreStandIn.install();
        HostPackages.sign(RuntimeEnvironment.getApplication());
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup());
        // A null previous lets any non-null URL count, so this returns at the first load.
        page.loaded(null);
        return page;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the WebView loads a URL other than the given one, and returns it. */
    String loaded(String previous) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            String url = shadowOf(web).getLastLoadedUrl();
            // To wait for a reload, pass the URL returned before; loading that same URL again does
            // not count as new.
            if (url != null && !url.equals(previous)) return url;
            Thread.sleep(20);
        }
        throw new AssertionError("no launch");
    }

    /** What the WebView gets for a request: the app's answer, or null for the network. */
    byte[] fetch(String url) throws Exception {
        return Launch.serve(web, url);
    }

    /** The events sent to the page so far, in order. */
    List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (String script : ((HostWebView) Shadow.extract(web)).scripts) {
            // The prefix length and the last character are cut, so
            // window.hxxPlatformEvent({"type":"result"}) parses as {"type":"result"}; nothing
            // checks the prefix, so this holds only while every script has that form.
            events.add(new JSONObject(script.substring("window.hxxPlatformEvent(".length(), script.length() - 1)));
        }
        return events;
    }

    /** Waits for the first event that matches, idling the main looper meanwhile. */
    JSONObject event(Predicate<JSONObject> match) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            // The list is rebuilt from all scripts on each pass, so an event sent before the call
            // also matches, and the earliest match is returned.
            for (JSONObject event : events()) if (match.test(event)) return event;
            Thread.sleep(20);
        }
        throw new AssertionError("no such event in " + events());
    }

    /** The result event of a direct(...) command with this id. */
    JSONObject result(String id) throws Exception {
        // optString gives an empty string for a missing key, so events without a type or id never
        // match here.
        return event(event -> "result".equals(event.optString("type")) && id.equals(event.optString("id")));
    }

    @Override public void close() {
        controller.pause().stop().destroy();
    }
}
