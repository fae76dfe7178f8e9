/*
 * Builds the three outbound HTTP clients for dispatchers, the relay API and the mail service. Each
 * builder takes the shared "httpClient" client, applies or clears proxy settings according to its
 * own flag, then adjusts trust or authentication. Proxy settings come from injected properties
 * that the setters can override. Because configureProxy reads these fields each time a client is
 * built, an override affects only clients built afterwards. The proxy password is stored encrypted
 * and is decrypted on each build, using the proxy username.
 */
package vc.bjn.catalyst.listenerservice.config;

import java.net.URI;

import javax.ws.rs.client.Client;

import org.glassfish.jersey.apache.connector.ApacheClientProperties;
import org.glassfish.jersey.client.ClientProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;

import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;
import vc.bjn.catalyst.listenerservice.wizard.model.ExchangeInfo;
import vc.bjn.helios.spring.config.HttpClientConfig;

/**
 * Configure qualified http clients.
 *
 */
@Configuration
@Profile({Profiles.DEFAULT, Profiles.SETUP, Profiles.VERSIONCHECK})
public class QualifiedHttpClientConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(QualifiedHttpClientConfig.class);

    // Used only when it carries both a host and an explicit port, as validProxyUri checks.
    @Value("${proxy.uri:}")
    private URI proxyUri;

    // Each destination has its own flag, and each defaults to false, so a proxy applies only to
    // the destinations that are switched on.
    @Value("${proxy.dispatchers:false}")
    private boolean shouldProxyDispatchers;

    @Value("${proxy.relay:false}")
    private boolean shouldProxyRelay;

    @Value("${proxy.exchange:false}")
    private boolean shouldProxyExchange;

    // When non-empty, it and the decrypted password are set on the client. When empty, the proxy
    // is used without credentials.
    @Value("${proxy.username:}")
    private String proxyUsername;

    // Decrypted by passwordDecryptionService, with proxyUsername as the second argument.
    @Value("${proxy.password:}")
    private String encryptedProxyPassword;

    @Autowired
    private PasswordDecryptionService passwordDecryptionService;

    /**
     * HTTP client for communicating with dispatchers.
     *
     * @param client the client.
     * @return the dispatcher http client.
     */
    @Bean(destroyMethod = "close")
    @Scope("prototype")
    @Qualifier("httpClient.dispatcher")
    public Client dispatcherHttpClient(@Qualifier("httpClient") Client client) {
        // Proxy settings go on first and trust settings second, on the same injected instance,
        // which is then returned.
        configureProxy(client, shouldProxyDispatchers);
        // Hosts that are not explicitly configured are not verified.
        HttpClientConfig.getTrustVerifier(client).configureVerifyUnspecifiedHosts(false);
        return client;
    }

    /**
     * HTTP client for communicating with the Relay API.
     *
     * @param client the client.
     * @return the relay http client.
     */
    @Bean(destroyMethod = "close")
    @Scope("prototype")
    @Qualifier("httpClient.relay")
    public Client relayHttpClient(@Qualifier("httpClient") Client client) {
        LOGGER.debug("Creating Relay client, proxy={}", shouldProxyRelay);
        configureProxy(client, shouldProxyRelay);
        // Sends basic credentials with the first request instead of waiting for a 401 challenge
        // from the server.
        client.property(ApacheClientProperties.PREEMPTIVE_BASIC_AUTHENTICATION, true);
        return client;
    }

    /**
     * HTTP client for communicating with Office 365.
     *
     * @param client the client.
     * @return the exchange http client.
     */
    @Bean(destroyMethod = "close")
    @Scope("prototype")
    @Qualifier("httpClient.exchange")
    public Client exchangeHttpClient(@Qualifier("httpClient") Client client) {
        LOGGER.debug("Creating Exchange client, proxy={}", shouldProxyExchange);
        configureProxy(client, shouldProxyExchange);
        // Hosts with no explicit entry are not verified, but the host of the default service URI
        // is always verified.
        HttpClientConfig.getTrustVerifier(client)
                .configureVerifyUnspecifiedHosts(false)
                .configureVerifyAlways(ExchangeInfo.ServiceVersion.OFFICE365.getDefaultServiceUri().getHost());

        return client;
    }

    /**
     * Configures proxying of the http client.
     *
     * @param client   The client
     * @param useProxy Whether to proxy the client through a configured proxy.
     */
    public void configureProxy(Client client, boolean useProxy) {
        if (useProxy && validProxyUri(proxyUri)) {
            client.property(ClientProperties.PROXY_URI, proxyUri);
            // An empty username skips credentials entirely, so the password is never decrypted.
            if (!proxyUsername.isEmpty()) {
                LOGGER.debug("Configuring proxy credentials for {}", proxyUsername);
                client.property(ClientProperties.PROXY_USERNAME, proxyUsername);
                client.property(ClientProperties.PROXY_PASSWORD,
                        passwordDecryptionService.decryptPassword(encryptedProxyPassword, proxyUsername));
            }
        } else {
            // No proxy: clear any configured proxy URI.
            client.property(ClientProperties.PROXY_URI, null);
        }
    }

    // Returns true only for a URI with a host and an explicit port, because getPort returns -1
    // when no port is given.
    private static boolean validProxyUri(URI proxyUri) {
        // The scheme is not checked here.
        return proxyUri.getHost() != null && proxyUri.getPort() != -1;
    }

    // These setters change only clients built later, since each builder reads the fields when it
    // runs.
    public void setShouldProxyDispatchers(boolean shouldProxyDispatchers) {
        this.shouldProxyDispatchers = shouldProxyDispatchers;
    }

    public void setShouldProxyExchange(boolean shouldProxyExchange) {
        this.shouldProxyExchange = shouldProxyExchange;
    }

    public void setShouldProxyRelay(boolean shouldProxyRelay) {
        this.shouldProxyRelay = shouldProxyRelay;
    }

    public void setProxyUri(URI proxyUri) {
        this.proxyUri = proxyUri;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public void setEncryptedProxyPassword(String encryptedProxyPassword) {
        this.encryptedProxyPassword = encryptedProxyPassword;
    }
}
