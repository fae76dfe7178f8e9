package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import javax.websocket.ContainerProvider;
import javax.websocket.WebSocketContainer;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.ClientProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

/**
 * The WebSocket client container of the webstomp transport (also registered in META-INF/services for
 * {@link ContainerProvider#getWebSocketContainer()}): a Tyrus client that, with {@code proxy.relay=true}, connects
 * through the HTTP proxy {@code proxy.uri} (CONNECT), authenticating with {@code proxy.username} and the
 * {@code proxy.password} (encrypted, the user name as salt). ListenerServiceMain sets the proxy settings before Spring
 * starts and the decryption service once it has.
 */
public class CustomContainerProvider extends ContainerProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomContainerProvider.class);

    private static volatile PasswordDecryptionService passwordDecryptionService;
    private static volatile boolean shouldUseProxy;
    private static volatile URI proxyUri;
    private static volatile String proxyUsername;
    private static volatile String proxyPassword;

    public static void setPasswordDecryptionService(PasswordDecryptionService service) {
        passwordDecryptionService = service;
    }

    public static void setShouldUseProxy(boolean useProxy) {
        shouldUseProxy = useProxy;
    }

    public static void setProxyUri(URI uri) {
        proxyUri = uri;
    }

    public static void setProxyUsername(String username) {
        proxyUsername = username;
    }

    /** @param password the encrypted proxy.password */
    public static void setProxyPassword(String password) {
        proxyPassword = password;
    }

    @Override
    protected WebSocketContainer getContainer() {
        ClientManager client = ClientManager.createClient();
        if (shouldUseProxy && proxyUri != null && StringUtils.isNotEmpty(proxyUri.toString())) {
            LOGGER.info("WebSocket connections go through the proxy {}", proxyUri);
            client.getProperties().put(ClientProperties.PROXY_URI, proxyUri.toString());
            if (StringUtils.isNotEmpty(proxyUsername)) {
                String password = passwordDecryptionService.decryptPassword(proxyPassword, proxyUsername);
                String credentials = Base64.getEncoder().encodeToString(
                        (proxyUsername + ":" + password).getBytes(StandardCharsets.UTF_8));
                client.getProperties().put(ClientProperties.PROXY_HEADERS,
                        Collections.singletonMap("Proxy-Authorization", "Basic " + credentials));
            }
        }
        return client;
    }
}
