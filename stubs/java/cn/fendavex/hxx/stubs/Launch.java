/*
 * Finds the first WebView depth-first in the view tree and asks its client for a page, as a
 * WebView would before going to the network.
 */
package cn.fendavex.hxx.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import cn.fendavex.hxx.platform.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/**
 * The start, as the host runs it: MainActivity in Robolectric, with the stand-in platform server
 * (or, with -Dhxx.offline=true, none). Prints the URL the WebView loaded, the page it got and the
 * events it was sent. Run through the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        AndroidKeyStoreStandIn.install();
        HostPackages.sign(RuntimeEnvironment.getApplication());
        PlatformServer server = Boolean.getBoolean("hxx.offline") ? null : PlatformServer.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView web = webView(activity.getWindow().getDecorView());
            long deadline = System.currentTimeMillis() + 30_000;
            while (shadowOf(web).getLastLoadedUrl() == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            String url = shadowOf(web).getLastLoadedUrl();
            System.out.println("loaded: " + url);
            byte[] page = url == null ? null : serve(web, url);
            System.out.println("page: " + (page == null ? "(network)" : new String(page, StandardCharsets.UTF_8).trim()));
            for (String script : ((HostWebView) Shadow.extract(web)).scripts) System.out.println("event: " + script);
        } finally {
            if (server != null) server.close();
        }
    }

    /** The WebView in a view tree. */
    public static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What the WebView gets for a page request: the app's answer, or null for the network. */
    public static byte[] serve(WebView web, String url) throws Exception {
        // This request carries no headers and always claims a GET on the main frame, whereas a
        // WebView's own request carries its headers, so code reading them sees none here.
        WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                new WebResourceRequest() {
                    public Uri getUrl() { return Uri.parse(url); }
                    public boolean isForMainFrame() { return true; }
                    public boolean isRedirect() { return false; }
                    public boolean hasGesture() { return false; }
                    public String getMethod() { return "GET"; }
                    public Map<String, String> getRequestHeaders() { return Map.of(); }
                });
        return response == null ? null : response.getData().readAllBytes();
    }
}
