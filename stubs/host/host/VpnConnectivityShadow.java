/*
 * Stands in for the system's VPN network. On a device, a successful VpnService.Builder.establish()
 * brings up a VPN network (TRANSPORT_VPN, INTERNET, without NOT_VPN) that is the active network until
 * its descriptor is closed. While VpnBuilderShadow's descriptor is open, this answers
 * getActiveNetwork, getAllNetworks and getNetworkCapabilities with that VPN network added; otherwise
 * Robolectric's ShadowConnectivityManager answers unchanged, so the earlier active network is back.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@Implements(ConnectivityManager.class)
public class VpnConnectivityShadow extends ShadowConnectivityManager {
    /** netId of the VPN network (Android numbers networks from 100; Robolectric's own use 0 and 1). */
    static final int VPN_NET_ID = 100;

    @Override
    @Implementation
    protected Network getActiveNetwork() {
        return VpnBuilderShadow.up() ? ShadowNetwork.newInstance(VPN_NET_ID) : super.getActiveNetwork();
    }

    @Override
    @Implementation
    protected Network[] getAllNetworks() {
        Network[] all = super.getAllNetworks();
        if (!VpnBuilderShadow.up()) return all;
        Network[] withVpn = Arrays.copyOf(all, all.length + 1);
        withVpn[all.length] = ShadowNetwork.newInstance(VPN_NET_ID);
        return withVpn;
    }

    @Override
    @Implementation
    protected NetworkCapabilities getNetworkCapabilities(Network network) {
        if (!VpnBuilderShadow.up() || !ShadowNetwork.newInstance(VPN_NET_ID).equals(network)) {
            return super.getNetworkCapabilities(network);
        }
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(vpn).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(vpn).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN); // newInstance() has it
        return vpn;
    }
}
