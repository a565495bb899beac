/*
 * Stands in for a phone on validated Wi-Fi: wifi() makes one Wi-Fi network (TRANSPORT_WIFI, INTERNET,
 * NOT_VPN, VALIDATED, NOT_METERED) the active and only network, with LinkProperties naming the
 * host's loopback interface "lo" (the one interface every host has, so NetworkInterface.getByName
 * finds it). For tests and the launcher alike; call it inside the Robolectric sandbox.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

public final class Device {
    /** Returns the Wi-Fi network, now ConnectivityManager's active network. */
    public static Network wifi() {
        ShadowConnectivityManager cm =
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        cm.clearAllNetworks();
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Network wifi = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI); // the netId setActiveNetworkInfo used
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (int capability : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED}) {
            shadowOf(caps).addCapability(capability);
        }
        cm.setNetworkCapabilities(wifi, caps);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("lo");
        cm.setLinkProperties(wifi, link);
        return wifi;
    }

    private Device() {}
}
