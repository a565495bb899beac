/*
 * Stands in for the system side of VpnService.Builder. The String overloads of addAddress, addRoute
 * and addDnsServer use Android-only InetAddress.parseNumericAddress, so they parse with the JVM here.
 * establish() asks the system for a tun interface on a device; here it returns a real
 * ParcelFileDescriptor (one end of a Robolectric pipe), and while that descriptor stays open
 * VpnConnectivityShadow reports a VPN network as the active one, as Android does.
 */
package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class VpnBuilderShadow {
    /** The last established tunnel: {descriptor handed to the app, its peer}; null if none. */
    private static volatile ParcelFileDescriptor[] tunnel;

    @RealObject private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
        return real.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
        return real.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
        return real.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        tunnel = pipe;
        return pipe[0];
    }

    /** True while the descriptor returned by the last establish() is still open. */
    static boolean up() {
        ParcelFileDescriptor[] t = tunnel;
        return t != null && t[0].getFileDescriptor().valid();
    }

    /** Closes any tunnel a test left open (called by HostResetProvider after each test). */
    static void reset() {
        ParcelFileDescriptor[] t = tunnel;
        tunnel = null;
        if (t != null) for (ParcelFileDescriptor end : t) try { end.close(); } catch (IOException ignored) { }
    }
}
