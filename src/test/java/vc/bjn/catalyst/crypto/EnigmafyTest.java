package vc.bjn.catalyst.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.junit.Test;

import com.google.common.io.Resources;

public class EnigmafyTest {

    // same constant as HttpServerConfig.MYSTERY (private there)
    private static final String MYSTERY =
        "WidFZVpvATAtJB1EJggaDkQmMRcGIzxRLjIpan5ed1JwM0YtKnBTZx1ULEpFImRsa0VMP3VeNC9ZV0QcFgUrMg==";

    @Test
    public void undoneMysteryUnlocksTheHttpServerKey() throws Exception {
        // as HttpServerConfig.httpServer() sets up its SSL context: keystore bytes, no store password, key password
        SSLContextConfigurator configurator = new SSLContextConfigurator();
        configurator.setKeyStoreBytes(Resources.asByteSource(Resources.getResource("httpserver.jks")).read());
        configurator.setKeyPass(Enigmafy.undo(MYSTERY));
        assertNotNull(configurator.createSSLContext(true));

        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = Resources.getResource("httpserver.jks").openStream()) {
            keyStore.load(in, null);
        }
        String alias = keyStore.aliases().nextElement();
        Key key = keyStore.getKey(alias, Enigmafy.undo(MYSTERY).toCharArray());
        assertEquals("RSA", key.getAlgorithm());
        assertEquals("CN=localhost", ((X509Certificate) keyStore.getCertificate(alias)).getSubjectX500Principal().getName());
    }
}
