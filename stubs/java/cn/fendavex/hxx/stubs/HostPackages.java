/*
 * An APK's signers are read only from its v1 JAR signature, so an APK signed only with scheme v2
 * or later gives null, while Android also reads those schemes.
 */
package cn.fendavex.hxx.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The phone's package manager where Robolectric, the host, falls short: it reads a downloaded
 * APK's signing certificate (its v1 signature, through the JDK), and it knows the running app's
 * certificate, which a phone takes from the installed package.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackages extends ShadowApplicationPackageManager {
    /** Gives the running app the stand-in update certificate, as the installed app would have. */
    public static void sign(Context app) throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new android.content.pm.Signature[] {PlatformServer.certificate()};
    }


    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
        if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
        info.signatures = null;
        try (JarFile jar = new JarFile(path, true)) {
            List<Certificate> signers = null;
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream input = jar.getInputStream(entry)) { input.readAllBytes(); }
                List<Certificate> found = entry.getCertificates() == null ? null : Arrays.asList(entry.getCertificates());
                if (found == null || signers != null && !signers.equals(found)) return null;
                signers = found;
            }
            if (signers == null) return null;
            info.signatures = new android.content.pm.Signature[signers.size()];
            for (int i = 0; i < signers.size(); i++) info.signatures[i] = new android.content.pm.Signature(signers.get(i).getEncoded());
            return info;
        } catch (Exception error) {
            return null;
        }
    }
}
