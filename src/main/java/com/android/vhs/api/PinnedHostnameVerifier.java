/*
 * Accepts a connection only when its hostname matches the API host literal with slashes removed,
 * ignoring case and ignoring the session.
 */
package com.android.vhs.api;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

final class PinnedHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return hostname.equalsIgnoreCase("api2.service.example/".replaceAll("/", ""));
    }
}
