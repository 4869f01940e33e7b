/*
 * Reports whether a URL's host equals one fixed relay host, ignoring case; null, empty or
 * unparsable input gives false.
 */
package cn.fendavex.hxx.platform;

import java.net.URI;

final class RetiredRelay {
    static boolean matches(String rawUrl) {
        if (rawUrl == null || rawUrl.isEmpty()) return false;
        try {
            return "retired-relay.example".equalsIgnoreCase(
                    new URI(rawUrl).getHost());
        } catch (Exception error) {
            return false;
        }
    }
}
