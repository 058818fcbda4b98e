/*
 * Builds OkHttpClient builders that copy one shared base client. Each can take an optional plain
 * socket factory, and one variant adds a TLS socket factory that limits the enabled protocol
 * versions and logs the version used after each handshake. Both builder methods call newBuilder on
 * the shared client, so changes made to a returned builder never reach the base client. The TLS
 * path loads the platform's default trust managers and hands them to TlsSocketFactory for its
 * SSLContext. It also gives the first X509TrustManager to OkHttp, which takes the socket factory
 * and trust manager together.
 */
package com.sollevel.net.http;

import android.annotation.SuppressLint;

import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

@SuppressLint({ "TrustAllX509TrustManager", "BadHostnameVerifier" })
class OkHttpUtil
{
	// Base client that every returned builder copies, built once with OkHttp defaults.
	private final OkHttpClient client;
	
	private static OkHttpUtil instance = null;
	
	private OkHttpUtil()
	{
		this.client = new OkHttpClient.Builder()
							.build();
	}
	
	// Creates the single instance on the first call; later calls return that same object.
	public static OkHttpUtil getInstance()
	{
		if (instance == null)
            instance = new OkHttpUtil();
		return instance;
	}
	
	// When socketFactory is null, OkHttp's default socket factory is kept; host is used only in
	// the handshake log message.
	OkHttpClient.Builder buildTrustAllBuilder(final String host, SocketFactory socketFactory, String[] cipherSuiteNames)
	{
		OkHttpClient.Builder builder = client.newBuilder();
		if (socketFactory != null)
		{
			builder.socketFactory(socketFactory);
		}
		
		 try 
		 {
			 // Use the platform's default trust manager to validate certificate chains
			 final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			 // A null KeyStore makes the factory use the platform's default trusted certificates.
			 trustManagerFactory.init((KeyStore) null);
			 final TrustManager[] trustAllCerts = trustManagerFactory.getTrustManagers();
			 X509TrustManager x509TrustManager = null;
			 // Only the first X509TrustManager is taken; if there is none, x509TrustManager stays
			 // null and the TLS factory is never installed.
			 for (TrustManager tm : trustAllCerts)
			 {
				 if (tm instanceof X509TrustManager)
				 {
					 x509TrustManager = (X509TrustManager) tm;
					 break;
				 }
			 }

			 TlsSocketFactory sslSocketFactory = null;
			 // A failure while building the TLS factory is logged and not rethrown, so the builder
			 // keeps OkHttp's default TLS setup.
			 try 
			 {
				 sslSocketFactory = new TlsSocketFactory(host, trustAllCerts, cipherSuiteNames);
			 }
			 catch ( Exception e )
			 {
				Logger.error("SMC.OkHttpUtil", "Cannot create TLSSocketFactory : ", e.getMessage());
			 }
			    	
			 // OkHttp takes the socket factory and trust manager as a pair, so both must be
			 // present.
			 if (sslSocketFactory != null && x509TrustManager != null) {
					 builder.sslSocketFactory(sslSocketFactory, x509TrustManager);
			 }
		 } catch (Exception e) 
		 {
			 // Checked exceptions from the trust manager factory, such as an unknown default
			 // algorithm, leave this method as unchecked ones.
			 throw new RuntimeException(e);
		 }
		 return builder;
	}
	
	// Same base copy as the TLS variant, but TLS settings are left untouched.
	OkHttpClient.Builder buildBuilder(SocketFactory socketFactory)
	{
		OkHttpClient.Builder builder = client.newBuilder();
		if (socketFactory != null)
		{
			builder.socketFactory(socketFactory);
		}
		return builder;
	}
	
	private static class TlsSocketFactory extends SSLSocketFactory 
	{
		/**
		 * This single-entry list is kept only on SDK versions below 17.
		 */
		private String[] protocols = {"TLSv1"};
		private SSLSocketFactory delegate;
		private final String host;
		
		TlsSocketFactory( final String host, final TrustManager[] trustManagers, String[] cipherSuiteNames ) throws Exception
		{
			this.host = host;
			SSLContext sslContext = null;
			try {
				sslContext = SSLContext.getInstance("TLS");
				// Null key managers mean no client certificate is offered; the given trust
				// managers decide how the server's certificate is checked.
				sslContext.init(null /*KeyManager[]*/, trustManagers, new SecureRandom());
			} catch (NoSuchAlgorithmException | KeyManagementException e) {
				Logger.error("SMC.OkHttpUtil", "Cannot create SSLContext", e.getMessage());
			}
			
			// sslContext is null only when getInstance failed above, so the constructor throws and
			// the caller falls back to the default setup.
			if ( sslContext == null )
			{
				throw new Exception("Cannot create socketFactory");
			}
			
			this.delegate = sslContext.getSocketFactory();
			
			// Example: on SDK 21 with cipherSuiteNames null or empty, protocols becomes TLSv1,
			// TLSv1.1 and TLSv1.2; on SDK 16 it stays TLSv1 only. A non-empty array is used as the
			// enabled protocol list exactly as given.
			if (DeviceInfo.getAndroidSdkVersion() >= 17)
			{
				if (cipherSuiteNames != null && cipherSuiteNames.length > 0)
				{
					protocols = cipherSuiteNames;
				}
				else
				{
					protocols = new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" };
				}
			}
		}

		/**
		 * Only SSLSocket instances are changed; null and plain sockets pass through, and the same
		 * object is always returned.
		 */
		private Socket configureSocket(Socket s)
        {
            if (s != null)
            {
            	if (s instanceof SSLSocket)
                {
            		SSLSocket sslSocket = (SSLSocket) s;
            		
            		// setEnabledProtocols throws IllegalArgumentException if the socket does not
            		// support a listed name.
            		sslSocket.setEnabledProtocols(protocols);

                    sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() 
                    {
                        @Override
                        public void handshakeCompleted(HandshakeCompletedEvent event) {
                            // Exceptions inside the callback are logged here, so they never leave
                            // the handshake listener.
                            try {
                            	if (event != null)
                                {
	                                SSLSession session = event.getSession();
	                                if (session != null)
	                                {
	                                	final String logMessage ;
		                                if (host != null)
		                                {
		                                	logMessage = String.format("Tls protocol version used for url %s =  %s", host, session.getProtocol());
		                                }
		                                else
		                                {
		                                	logMessage = String.format("Tls protocol version used = %s",  session.getProtocol());
		                                }
	                                	
	                                	Logger.info("SMC.OkHttpUtil", logMessage);
	                                }
                                }
                            } catch (Exception e) {
                            	Logger.error("SMC.OkHttpUtil", ("Exception occurred : " + e.getMessage()));
                            }
                        }
                    });
                }
            }
            return s;
        }
		 
		@Override
		public String[] getDefaultCipherSuites() 
		{
			// Cipher suite queries go straight to the delegate; the protocols setting does not
			// affect them.
			return delegate.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() 
		{
			return delegate.getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
			// Layers TLS over an existing socket; every createSocket variant goes through
			// configureSocket in the same way.
			return configureSocket(delegate.createSocket(s, host, port, autoClose));
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return configureSocket(delegate.createSocket(host, port));
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			return configureSocket(delegate.createSocket(host, port, localHost, localPort));
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return configureSocket(delegate.createSocket(host, port));
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
				int localPort) throws IOException {
			return configureSocket(delegate.createSocket(address, port, localAddress, localPort));
		}

		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected socket whose protocols are already set, so they apply to the
			// handshake after it connects.
			return configureSocket(delegate.createSocket());
		}
	}
}
