/*
 * Hostname verifier that hands each check to the platform's current default HTTPS hostname
 * verifier and returns its verdict unchanged.
 */
package com.veldevan.kernel;

import androidx.annotation.NonNull;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class HttpRequest$1 implements HostnameVerifier {
    @Override
    public boolean verify(@NonNull String hostname, @NonNull SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
