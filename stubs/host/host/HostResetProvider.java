/*
 * Stands in for a fresh app process per test: Robolectric reuses one JVM and calls reset() after every
 * test (registered in META-INF/services/org.robolectric.internal.ShadowProvider). Clears androidx
 * FileProvider's static root cache (sCache), which otherwise keeps the first test's cache directory,
 * resets ShadowPackageManager's canRequestPackageInstalls to false (Robolectric's own reset leaves
 * it), and closes a VPN tunnel a test left open.
 */
package host;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

public class HostResetProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker tracker) {
        ReflectionHelpers.setStaticField(ShadowPackageManager.class, "canRequestPackageInstalls", false);
        VpnBuilderShadow.reset();
        Class<?> fileProvider;
        try {
            fileProvider = Class.forName("androidx.core.content.FileProvider", false, getClass().getClassLoader());
        } catch (ClassNotFoundException absent) {
            return;
        }
        Map<?, ?> cache = ReflectionHelpers.getStaticField(fileProvider, "sCache");
        synchronized (cache) {
            cache.clear();
        }
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return List.of();
    }
}
