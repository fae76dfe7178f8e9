package vc.bjn.helios.security.web.auth.jwt;

import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.HttpHeaders;

/**
 * Client feature that sends {@code Authorization: Bearer <token>} with every request. Not a Spring bean.
 */
public class HttpBearerTokenAuthFeature implements Feature {

    private final String accessToken;

    public HttpBearerTokenAuthFeature(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public boolean configure(FeatureContext context) {
        context.register((javax.ws.rs.client.ClientRequestFilter) request ->
                request.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken));
        return true;
    }
}
