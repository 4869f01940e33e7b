/*
 * Scripts are recorded and never run, unlike Android's WebView, which executes them in the page.
 */
package cn.fendavex.hxx.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's WebView (Robolectric runs no page): keeps every script the app evaluates, so the
 * launch and the tests can read each event the page would receive.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    public final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
