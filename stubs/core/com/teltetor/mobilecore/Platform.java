/*
 * Stand-in for the maker's core binding: the callback interface the VPN service implements so the
 * core can open the tunnel and query the device's networks. The stand-in core only ever calls
 * openTun; protect, defaultInterface, interfaces and underExtension exist so callers compile.
 */
package com.teltetor.mobilecore;

public interface Platform {
    /** Creates the system tunnel from a JSON description and returns its file descriptor. */
    long openTun(String options) throws Exception;

    /** Keeps a socket's traffic off the tunnel. */
    void protect(long fd) throws Exception;

    /** Describes the default underlying interface as JSON: name, index, expensive. */
    String defaultInterface() throws Exception;

    /** Lists the device's interfaces as a JSON array. */
    String interfaces() throws Exception;

    boolean underExtension();
}
