/*
 * Decides whether this device receives a release: an internal release only on a device eligible
 * for internal updates, a stable one when the device's bucket (0 to 99, derived stably from the
 * installation id) is below the rollout percentage.
 */
package com.teltetor.mobile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class RolloutPolicy {
    private RolloutPolicy() {
    }

    static boolean eligible(String channel, int rolloutPercent, String bucketKey, boolean internal)
            throws Exception {
        if ("internal".equals(channel)) return internal;
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(bucketKey.getBytes(StandardCharsets.UTF_8));
        long value = ((digest[0] & 0xffL) << 24) | ((digest[1] & 0xffL) << 16)
                | ((digest[2] & 0xffL) << 8) | (digest[3] & 0xffL);
        return value % 100 < rolloutPercent;
    }
}
