package vc.bjn.catalyst.storm.client;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.inject.Provider;
import javax.ws.rs.client.Client;

import vc.bjn.helios.security.web.auth.jwt.JwtAccessToken;

/**
 * Builds a {@link StormClient}: the API root, the credentials (a JWT provider for Bearer, or a user name and
 * password for Basic) and the provider of JAX-RS clients.
 */
public class StormClientBuilder {

    private String apiRoot;
    private Provider<String> authorization = () -> null;
    private Provider<Client> httpClientProvider;

    public StormClientBuilder apiRoot(String apiRoot) {
        this.apiRoot = apiRoot;
        return this;
    }

    /**
     * Bearer authentication with the current token of the provider.
     */
    public StormClientBuilder credentials(final Provider<JwtAccessToken> jwtProvider) {
        this.authorization = () -> {
            JwtAccessToken jwt = jwtProvider.get();
            return jwt == null || jwt.getToken() == null ? null : "Bearer " + jwt.getToken();
        };
        return this;
    }

    /**
     * Basic authentication.
     */
    public StormClientBuilder credentials(String username, String password) {
        final String header = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.authorization = () -> header;
        return this;
    }

    /**
     * Use JAX-RS 2 clients (the only kind there is).
     */
    public StormClientBuilder jaxRs2Client() {
        return this;
    }

    /**
     * @param httpClientProvider gives a new client per call; the StormClient closes it.
     */
    public StormClientBuilder httpClient(Provider<Client> httpClientProvider) {
        this.httpClientProvider = httpClientProvider;
        return this;
    }

    public StormClient build() {
        return new StormClient(apiRoot, authorization, httpClientProvider);
    }
}
