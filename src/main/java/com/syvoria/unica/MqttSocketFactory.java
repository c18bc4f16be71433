/*
 * Builds a TLS context that trusts one CA certificate and presents a client key from a PKCS12
 * store, then hands every socket request to that context's socket factory. All builder setters
 * must be called before the constructor runs, since it reads the builder's streams and password at
 * once.
 */
package com.syvoria.unica;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** TLS socket factory for the MQTT broker: trusts the given CA and presents the client certificate. */
public class MqttSocketFactory extends SocketFactory {

    /**
     * The TLS socket factory that every createSocket overload forwards to; it is set once in the
     * constructor.
     */
    private final SocketFactory factory;

    public MqttSocketFactory(MqttSocketFactoryBuilder builder) throws IOException, NoSuchAlgorithmException,
            KeyStoreException, CertificateException, KeyManagementException, UnrecoverableKeyException {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // A key store must be loaded before entries can be added, so loading from null creates an
        // empty store first.
        trusted.load(null, null);
        // Only one certificate is read from the stream and stored under the alias "ca", so it is
        // the only one the trust manager accepts.
        trusted.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(builder.caCertificate));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        KeyStore client = KeyStore.getInstance("PKCS12");
        // The same password opens the PKCS12 store and, in the next step, its private key; a null
        // password fails here with a NullPointerException.
        client.load(builder.clientCertificate, builder.password.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(client, builder.password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Passing null for the random source lets the TLS provider use its default.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        factory = context.getSocketFactory();
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket that the caller connects later.
        return factory.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }

    /** The certificates and the key password the factory is built from. */
    public static class MqttSocketFactoryBuilder {
        /**
         * These fields are package-private so the constructor can read them directly.
         */
        InputStream caCertificate;
        InputStream clientCertificate;
        String password;

        public void setCaCertificate(InputStream caCertificate) {
            this.caCertificate = caCertificate;
        }

        public void setClientCertificate(InputStream clientCertificate) {
            this.clientCertificate = clientCertificate;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
}
