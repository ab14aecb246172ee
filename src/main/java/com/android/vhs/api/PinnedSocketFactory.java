/*
 * SSL socket factory whose TLS context trusts only what a CompositeTrustManager, built from the
 * default trust store plus one keystore, accepts. Every socket creation and cipher-suite query is
 * delegated to that context's factory. The overload that layers TLS over an existing socket also
 * sets a read timeout.
 */
package com.android.vhs.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class PinnedSocketFactory extends javax.net.ssl.SSLSocketFactory {

    /**
     * This initializer runs before the constructor body; getInstance may throw
     * NoSuchAlgorithmException, which is why the constructor declares it.
     */
    protected SSLContext sslContext = SSLContext.getInstance("TLS");
    final ApiClient apiClient;

    public PinnedSocketFactory(final ApiClient apiClient, final KeyStore keyStore)
            throws KeyManagementException, NoSuchAlgorithmException {
        this.apiClient = apiClient;
        // Null key managers mean no client certificate is offered, and a null random source
        // selects the default one.
        sslContext.init(null, new TrustManager[] { new CompositeTrustManager(this, keyStore) }, null);
    }

    @Override
    public Socket createSocket() throws IOException {
        return this.sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return this.sslContext.getSocketFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(String address, int port, InetAddress localAddress,
            int localPort) throws IOException {
        return this.sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return this.sslContext.getSocketFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
            int localPort) throws IOException {
        return this.sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        Socket socket = this.sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
        // 30000 ms read timeout: a read that stays blocked longer than this throws
        // SocketTimeoutException.
        socket.setSoTimeout(30000);
        return socket;
    }


    @Override
    public String[] getDefaultCipherSuites() {
        return sslContext.getSocketFactory().getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return sslContext.getSocketFactory().getSupportedCipherSuites();
    }

}
