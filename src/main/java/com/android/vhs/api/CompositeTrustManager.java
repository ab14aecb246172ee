/*
 * Combines the platform's default X509 trust manager with one trust manager for each supplied
 * keystore. A server chain is accepted when any of them accepts it, trying the default manager
 * first and then the keystores in order. Client checks go only to the first manager. The accepted
 * issuers are the union across all managers.
 */
package com.android.vhs.api;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CompositeTrustManager implements X509TrustManager {

    final PinnedSocketFactory socketFactory;

    protected ArrayList<X509TrustManager> trustManagers;

    protected CompositeTrustManager(final PinnedSocketFactory socketFactory, final KeyStore... keyStores) {
        this.socketFactory = socketFactory;
        final ArrayList<TrustManagerFactory> factories = new ArrayList<TrustManagerFactory>();
        try {
            // The default Trust Manager
            TrustManagerFactory original = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null keystore makes the factory use the system's default trusted certificates.
            original.init((KeyStore) null);
            factories.add(original);
            for (KeyStore keyStore : keyStores) {
                // Custom TrustManager
                TrustManagerFactory customFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                customFactory.init(keyStore);
                factories.add(customFactory);
            }
        } catch (Exception e) {
            // Any factory lookup or init failure aborts construction with an unchecked exception.
            throw new RuntimeException(e);
        }

        trustManagers = new ArrayList<X509TrustManager>();
        // A factory may return managers of other types, so only the X509 ones are kept.
        for (final TrustManagerFactory tmf : factories)
            for (final TrustManager trustManager : tmf.getTrustManagers())
                if (trustManager instanceof X509TrustManager)
                    trustManagers.add((X509TrustManager)trustManager);

        // Guarantees index 0 exists for checkClientTrusted and gives checkServerTrusted at least
        // one manager to try.
        if (trustManagers.size() == 0)
            throw new RuntimeException("Couldn't find any X509TrustManagers");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Index 0 is the default-keystore manager because it was added first.
        this.trustManagers.get(0).checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // The first manager that returns without throwing ends the check. Each rejection is
        // discarded, so only the final generic exception reports the failure and the individual
        // causes are lost.
        for (final X509TrustManager tm : this.trustManagers) {
            try {
                tm.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                // try the next trust manager
            }
        }
        throw new CertificateException("Server certificate is not trusted");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        final ArrayList<X509Certificate> certificates = new ArrayList<X509Certificate>();
        for (X509TrustManager trustManager : trustManagers) {
            certificates.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
        }
        return certificates.toArray(new X509Certificate[certificates.size()]);
    }
}
