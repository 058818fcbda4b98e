/*
 * Registers on an Apache DefaultHttpClient an https scheme on port 443. Its socket factory makes
 * TLS sockets from its own SSLContext, which is built with the platform's default trust managers.
 * httpClientAllowAllSSL builds an empty key store for the factory's Apache superclass, then
 * registers the factory. Both createSocket overrides pass the new socket through configure, which
 * limits its protocols and attaches the handshake listener when these are given.
 */
package app.net;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Makes an Apache DefaultHttpClient check server certificates on https with the platform's default
 * trust manager and its default host name verifier, with the given TLS protocols and a listener
 * told of each completed handshake.
 */
public class SslHelper {

    /** Registers the socket factory for the https scheme of the client. */
    public void httpClientAllowAllSSL(DefaultHttpClient httpClient, String[] tlsProtocols,
                                      HandshakeCompletedListener listener) {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A KeyStore cannot be used until it is loaded; loading with a null stream and a null
            // password gives an empty store.
            trustStore.load(null, null);
            ProtocolSocketFactory factory = new ProtocolSocketFactory(trustStore, tlsProtocols, listener);
            httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", factory, 443));
        } catch (Exception e) {
            // Any failure is rethrown unchecked, covering a missing TLS provider, key store type
            // or trust algorithm. Because register is the last step, a failure before it leaves
            // the scheme registry as it was.
            throw new IllegalStateException("cannot set up the https scheme", e);
        }
    }

    private static class ProtocolSocketFactory extends SSLSocketFactory {
        /**
         * Field initialisers run before the constructor body, so the context exists but stays
         * uninitialised until the constructor sets it up. The constructor's throws Exception
         * covers getInstance failing.
         */
        private final SSLContext sslContext = SSLContext.getInstance("TLS");
        private final String[] tlsProtocols;
        private final HandshakeCompletedListener listener;

        ProtocolSocketFactory(KeyStore trustStore, String[] tlsProtocols, HandshakeCompletedListener listener)
                throws Exception {
            super(trustStore);
            this.tlsProtocols = tlsProtocols;
            this.listener = listener;
            // the platform's default trust manager checks the server's certificate chain
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the platform's default trust source, not the
            // empty store handed to super.
            trustManagerFactory.init((KeyStore) null);
            // Passing null key managers means the context offers no client certificate.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return configure(sslContext.getSocketFactory().createSocket(socket, host, port, autoClose));
        }

        @Override
        public Socket createSocket() throws IOException {
            return configure(sslContext.getSocketFactory().createSocket());
        }

        private Socket configure(Socket socket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // A null or empty array leaves the socket's default enabled protocols in place.
            if (tlsProtocols != null && tlsProtocols.length > 0) {
                sslSocket.setEnabledProtocols(tlsProtocols);
            }
            if (listener != null) {
                sslSocket.addHandshakeCompletedListener(listener);
            }
            return sslSocket;
        }
    }
}
