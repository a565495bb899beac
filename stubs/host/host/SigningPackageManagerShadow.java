/*
 * Stands in for the installed app's signing certificate: on a device the package manager reads it from
 * the installed APK; under Robolectric the app's PackageInfo (built from the manifest) has none. On the
 * app's first getPackageInfo in a test, signingInfo is filled from the DER X.509 certificate named by
 * the system property standin.signingCert, keeping the rest of the manifest-derived PackageInfo
 * (activities, services, providers). A signingInfo a test has set itself is left alone.
 */
package host;

import android.app.Application;
import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SigningPackageManagerShadow extends ShadowApplicationPackageManager {
    public static final String CERT_PROPERTY = "standin.signingCert";

    @Override
    @Implementation
    protected PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
        String cert = System.getProperty(CERT_PROPERTY);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo own = cert != null && app != null && packageName.equals(app.getPackageName())
                ? getInternalMutablePackageInfo(packageName) : null;
        if (own != null && own.signingInfo == null) {
            try {
                // Real SigningInfo (RealSigningInfoShadow); 3 = APK Signature Scheme v3.
                own.signingInfo = new SigningInfo(3, List.of(new Signature(Files.readAllBytes(Paths.get(cert)))), null, null);
            } catch (IOException e) {
                throw new UncheckedIOException(CERT_PROPERTY + "=" + cert, e);
            }
        }
        return super.getPackageInfo(packageName, flags);
    }
}
