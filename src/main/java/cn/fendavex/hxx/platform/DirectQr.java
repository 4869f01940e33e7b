package cn.fendavex.hxx.platform;

import android.app.Activity;
import android.app.AlertDialog;

final class DirectQr {
    interface Callback { void accept(String value); }
    DirectQr(Activity activity, Callback scanned, Callback failed) {}
    void scan() {}
    void permission(boolean granted) {}
    void close() {}
    static AlertDialog show(Activity activity, String text) { return null; }
}
