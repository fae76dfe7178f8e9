package vc.bjn.catalyst.listenerservice.remote.http.security.dispatcher;

import com.google.common.collect.ImmutableMap;

import java.net.URI;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

/**
 * Polycom RealPresence Group login: POST /rest/session {"action": "Login", "user", "password"}, session cookie "session_id".
 * (No dispatcher uses it yet.)
 */
public class PolycomRealPresenceGroupAuthenticationFilter extends AbstractSessionLoginFilter {

    public PolycomRealPresenceGroupAuthenticationFilter(String username, String password) {
        super(username, password, "session_id");
    }

    @Override
    protected Response login(Client client, URI base) {
        return client.target(base).path("rest/session").request()
                .post(Entity.json(ImmutableMap.of("action", "Login", "user", username, "password", password)));
    }
}
