package vc.bjn.catalyst.listenerservice.remote.http.security.dispatcher;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;

/**
 * StarLeaf endpoint API: sends the endpoint's API password as a bearer token on every request.
 * (No dispatcher uses it yet.)
 */
public class StarLeafAuthenticationFilter implements ClientRequestFilter {

    private final String password;

    public StarLeafAuthenticationFilter(String password) {
        this.password = password;
    }

    @Override
    public void filter(ClientRequestContext request) {
        request.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, "Bearer " + password);
    }
}
