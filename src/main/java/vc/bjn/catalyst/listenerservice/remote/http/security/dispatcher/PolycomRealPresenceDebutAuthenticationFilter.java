/*
 * Supplies the login request the parent session filter sends before the first request. The JSON
 * body uses the key user, not username, and the path is resolved against the device root that the
 * parent passes in.
 */
package vc.bjn.catalyst.listenerservice.remote.http.security.dispatcher;

import com.google.common.collect.ImmutableMap;

import java.net.URI;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

/**
 * Polycom RealPresence Debut login: POST /api/session {"user", "password"}, session cookie "session_id".
 */
public class PolycomRealPresenceDebutAuthenticationFilter extends AbstractSessionLoginFilter {

    public PolycomRealPresenceDebutAuthenticationFilter(String username, String password) {
        super(username, password, "session_id");
    }

    @Override
    protected Response login(Client client, URI base) {
        return client.target(base).path("api/session").request()
                .post(Entity.json(ImmutableMap.of("user", username, "password", password)));
    }
}
