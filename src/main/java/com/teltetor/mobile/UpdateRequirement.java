/*
 * The rules of a required update: the text an update-required reply carries, the minimum usable
 * version after the server refused this build, whether a build is blocked, and the highest
 * verified version, which never decreases.
 */
package com.teltetor.mobile;

final class UpdateRequirement {
    private UpdateRequirement() {
    }

    static String errorMessage(String code, String message) {
        return "client_update_required".equals(code)
                ? ConnectionFailure.message("update_required") : message;
    }

    /**
     * The server refused the installed build, so only a newer one is usable; a higher stored
     * minimum stays.
     */
    static long minimumAfterServerRequest(long installed, long stored) {
        return Math.max(installed + 1, stored);
    }

    static boolean blocks(long installed, long minimum) {
        return installed < minimum;
    }

    static long accept(long installed, long highestVerified, long release) {
        return Math.max(highestVerified, Math.max(installed, release));
    }
}
