/*
 * Supplies TLS sockets for an Apache HttpClient scheme: it opens each connection itself, sends the
 * host name for SNI and checks the peer certificate against the host with a strict verifier. The
 * layered createSocket is the one that returns a socket; the plain connectSocket and createSocket
 * return null. isSecure counts a socket as secure only while it is a connected SSLSocket.
 */
package com.galnovio.wonderfie.api2;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import com.galnovio.wonderfie.log.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.params.HttpParams;

public class SniSocketFactory implements LayeredSocketFactory {

    /**
     * Static, so one verifier is shared by every factory instance.
     */
    static final HostnameVerifier HOSTNAME_VERIFIER = new StrictHostnameVerifier();

    @Override
    public Socket connectSocket(Socket socket, String host, int port,
                                InetAddress localAddress, int localPort, HttpParams params) {
        return null;
    }

    @Override
    public Socket createSocket() {
        return null;
    }

    @Override
    public Socket createSocket(Socket plainSocket, String host, int port,
                               boolean autoClose) throws IOException {
        if (autoClose) {
            // we don't need the plainSocket
            plainSocket.close();
        }

        // Opens a new connection to the resolved address rather than layering on the given plain
        // socket; getDefault(0) sets no handshake timeout.
        SSLCertificateSocketFactory sslSocketFactory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(0);
        SSLSocket ssl = (SSLSocket) sslSocketFactory.createSocket(InetAddress.getByName(host), port);

        // Enables every protocol the socket supports, not only the default set.
        ssl.setEnabledProtocols(ssl.getSupportedProtocols());
        // SNI must be set before the handshake that getSession below starts; API 17 and newer have
        // setHostname, older versions try reflection and, if that fails, connect without SNI.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            Logger.info(getClass(), "Setting SNI hostname");
            sslSocketFactory.setHostname(ssl, host);
        }else{
            Logger.info(getClass(), "No documented SNI support on Android <4.2, trying with reflection");
            try {
                java.lang.reflect.Method setHostnameMethod = ssl.getClass().getMethod("setHostname", String.class);
                setHostnameMethod.invoke(ssl, host);
            } catch (Exception e){
                Logger.warning(getClass(), "SNI not useable : " + e.getMessage());
            }
        }

        SSLSession session = ssl.getSession();
        // Throws when the certificate does not match the requested host, so a mismatched server
        // never yields a socket.
        if (!HOSTNAME_VERIFIER.verify(host, session)) {
            throw new SSLPeerUnverifiedException("Cannot verify hostname: " + host);
        }
        Logger.info(getClass(), "Established " + session.getProtocol() + " connection with " + session.getPeerHost() + " using " + session.getCipherSuite());
        return ssl;
    }

    @Override
    public boolean isSecure(Socket socket) {
        if (socket instanceof SSLSocket) {
            return ((SSLSocket) socket).isConnected();
        }
        return false;
    }
}
