/*
 * Stands in for VpnService.protect(int fd): on a device it exempts a socket from the VPN's routing
 * through netd; the host has no VPN routing, so it reports success. Extends ShadowVpnService so
 * prepare() and setPrepareResult (null = consent given) keep working.
 */
package host;

import android.net.VpnService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class VpnServiceShadow extends ShadowVpnService {
    @Implementation
    protected boolean protect(int fd) {
        return true;
    }
}
