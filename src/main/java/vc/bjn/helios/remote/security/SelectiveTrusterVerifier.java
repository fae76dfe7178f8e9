package vc.bjn.helios.remote.security;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trust manager and host name verifier of one HTTP client. By default every server is verified as usual
 * (the JDK's trusted certificates and the host name). With {@link #configureVerifyUnspecifiedHosts(boolean)}
 * false, any certificate and name is accepted, except from the hosts given to {@link #configureVerifyAlways(String)},
 * which are still verified (devices on the customer network have self-signed certificates; Office 365 has not).
 */
public class SelectiveTrusterVerifier extends X509ExtendedTrustManager implements HostnameVerifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(SelectiveTrusterVerifier.class);

    private final X509ExtendedTrustManager defaultTrustManager = createDefaultTrustManager();
    private final HostnameVerifier defaultHostnameVerifier = new DefaultHostnameVerifier();
    private final Set<String> verifyAlwaysHosts = ConcurrentHashMap.newKeySet();
    private volatile boolean verifyUnspecifiedHosts = true;

    /**
     * @param verify whether hosts not named by {@link #configureVerifyAlways(String)} are verified.
     * @return this
     */
    public SelectiveTrusterVerifier configureVerifyUnspecifiedHosts(boolean verify) {
        this.verifyUnspecifiedHosts = verify;
        return this;
    }

    /**
     * @param host a host whose certificate and name are always verified.
     * @return this
     */
    public SelectiveTrusterVerifier configureVerifyAlways(String host) {
        verifyAlwaysHosts.add(host.toLowerCase());
        return this;
    }

    /**
     * @param host the peer host name (null when unknown).
     * @return whether the host gets the usual verification.
     */
    public boolean isVerified(String host) {
        return verifyUnspecifiedHosts || host == null || verifyAlwaysHosts.contains(host.toLowerCase());
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (!isVerified(hostname)) {
            LOGGER.trace("Not verifying the host name of {}", hostname);
            return true;
        }
        return defaultHostnameVerifier.verify(hostname, session);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        String host = socket instanceof SSLSocket && ((SSLSocket) socket).getHandshakeSession() != null
                ? ((SSLSocket) socket).getHandshakeSession().getPeerHost() : null;
        if (isVerified(host)) {
            defaultTrustManager.checkServerTrusted(chain, authType, socket);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        if (isVerified(engine == null ? null : engine.getPeerHost())) {
            defaultTrustManager.checkServerTrusted(chain, authType, engine);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        defaultTrustManager.checkClientTrusted(chain, authType, socket);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        defaultTrustManager.checkClientTrusted(chain, authType, engine);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrustManager.getAcceptedIssuers();
    }

    private static X509ExtendedTrustManager createDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509ExtendedTrustManager) {
                    return (X509ExtendedTrustManager) trustManager;
                }
            }
            throw new IllegalStateException("No X509 trust manager in this JVM");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
