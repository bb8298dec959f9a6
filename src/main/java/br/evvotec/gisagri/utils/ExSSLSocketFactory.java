package br.evvotec.gisagri.utils;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Apache HttpClient socket factory whose sockets come from the held SSLContext, so both plain and
 * layered socket creation use the trust settings chosen at construction.
 */
public class ExSSLSocketFactory extends SSLSocketFactory {

    SSLContext sslContext;

    /**
     * Create a new ExSSLSocketFactory using the specified SSLContext.
     * @param context an initialized SSLContext containing the certificates used to trust peers.
     */
    public ExSSLSocketFactory(SSLContext context) throws
            KeyManagementException,
            NoSuchAlgorithmException,
            KeyStoreException,
            UnrecoverableKeyException {
        // The parent constructor only needs a trust store argument; the sockets this class returns
        // come from the given context, not from the parent.
        super((KeyStore)null);
        SSLContext.getInstance("TLS");
        this.sslContext = context;
    }

    /**
     * Create a new ExSSLSocketFactory and initialise with the provided KeyStore.
     * Peers are trusted according to the supplied KeyStore, or the system
     * default trust store when it is null.
     * @param truststore the KeyStore to initialise the factory with.
     */
    public ExSSLSocketFactory(KeyStore truststore) throws
            NoSuchAlgorithmException,
            KeyManagementException,
            KeyStoreException,
            UnrecoverableKeyException {

        super(truststore);

        sslContext = SSLContext.getInstance("TLS");

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(truststore);

        // Key managers and the random source are left null, so the installed providers' defaults
        // are used; only the trust managers come from truststore.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException, UnknownHostException {
        // Wraps an already connected socket, such as a proxy tunnel, in TLS from sslContext;
        // autoClose decides whether closing the TLS socket also closes the underlying one.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returned unconnected; the caller connects it afterwards.
        return sslContext.getSocketFactory().createSocket();
    }
}
