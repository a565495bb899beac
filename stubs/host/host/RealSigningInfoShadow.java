/*
 * Part of the host stand-in for app signers: it replaces Robolectric's ShadowSigningInfo, which
 * ignores the SigningDetails a SigningInfo is built from, so that signers found by the framework's
 * own APK verification (getPackageArchiveInfo with GET_SIGNING_CERTIFICATES) and the installed
 * app's certificate come back from getApkContentsSigners() as on a device. Every SigningInfo
 * method runs its real code. (Shadows.shadowOf(SigningInfo) is therefore not available; build
 * SigningInfo with its constructor.)
 */
package host;

import android.content.pm.SigningInfo;
import org.robolectric.annotation.Implements;

@Implements(SigningInfo.class)
public class RealSigningInfoShadow {
}
