/*
 * Converts an ISO-8601 expiry timestamp with offset into the delay before the next check, capped
 * at one minute.
 */
package com.teltetor.mobile;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.OffsetDateTime;

final class LeaseTime {
    private LeaseTime() {
    }

    static long remainingMillis(String expiresAt, long now) throws IOException {
        long remaining;
        if (expiresAt == null) throw new IOException("账户授权时间无效");
        try {
            // subtractExact turns overflow into ArithmeticException, reported the same way as a
            // parse failure.
            remaining = Math.subtractExact(
                    OffsetDateTime.parse(expiresAt).toInstant().toEpochMilli(), now);
        } catch (DateTimeException | ArithmeticException error) {
            throw new IOException("账户授权时间无效");
        }
        if (remaining <= 0) throw new IOException("账户授权已到期");
        // Example: expiry 90 seconds away returns 60000; expiry 5 seconds away returns 5000.
        return Math.min(60_000L, remaining);
    }
}
