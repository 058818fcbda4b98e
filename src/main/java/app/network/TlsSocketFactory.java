/*
 * Wraps a socket factory built from a TLS SSLContext so that each socket it creates passes through
 * enableTls before being returned, limiting SSL sockets to TLS 1.1 and 1.2. The constructor must
 * succeed before anything else is used, because every cipher-suite query and socket creation
 * forwards to the delegate it builds. Each createSocket overload calls the matching delegate
 * overload and then applies the protocol limit.
 */
package app.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TlsSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory delegate;

    public TlsSocketFactory (TrustManager[] trustManagers) throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers and a null SecureRandom make the context fall back to the platform
        // defaults, and null trustManagers likewise selects the default trust store.
        context.init(null, trustManagers, null);
        delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // The layered form wraps an already-connected socket s, and autoClose decides whether
        // closing the returned SSL socket also closes s.
        Socket newSocket = delegate.createSocket(s, host, port, autoClose);
        return enableTls(newSocket);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket newSocket = delegate.createSocket(host, port);
        return enableTls(newSocket);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Socket newSocket = delegate.createSocket(host, port, localHost, localPort);
        return enableTls(newSocket);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket newSocket = delegate.createSocket(host, port);
        return enableTls(newSocket);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket newSocket = delegate.createSocket(address, port, localAddress, localPort);
        return enableTls(newSocket);
    }

    // Limits SSL sockets to TLS 1.1 and TLS 1.2
    private Socket enableTls(Socket socket) {
        // Null and plain non-SSL sockets are returned untouched; only SSLSocket instances have
        // their enabled protocols replaced.
        if (socket != null && (socket instanceof SSLSocket)) {
            SSLSocket sslSocket = (SSLSocket) socket;
            String[] protocols = new String[]{"TLSv1.1", "TLSv1.2"};
            // Per JSSE, this throws IllegalArgumentException if the socket supports neither name,
            // so the failure would surface from createSocket.
            sslSocket.setEnabledProtocols(protocols);
        }
        return socket;
    }
}
