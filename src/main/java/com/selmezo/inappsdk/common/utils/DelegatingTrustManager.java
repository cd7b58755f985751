/*
 * Acts as an X509 trust manager that passes every client check, server check and issuer query
 * unchanged to delegate, so it accepts and rejects exactly what delegate does.
 */
package com.selmezo.inappsdk.common.utils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class DelegatingTrustManager implements X509TrustManager {
    /**
     * Assigned after construction from within the package; every method dereferences it, so it
     * must be set before the first check.
     */
    X509TrustManager delegate;

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
