/*
 * Supplies the login request the parent session filter sends once, before the first request: a
 * JSON object built from the stored credentials and posted under the device root. The parent adds
 * the session cookie from the reply to every request.
 */
package vc.bjn.catalyst.listenerservice.remote.http.security.dispatcher;

import com.google.common.collect.ImmutableMap;

import java.net.URI;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

/**
 * Lifesize Icon login: POST /login {"username", "password"}, session cookie "session".
 */
public class LifesizeIconAuthenticationFilter extends AbstractSessionLoginFilter {

    public LifesizeIconAuthenticationFilter(String username, String password) {
        super(username, password, "session");
    }

    @Override
    protected Response login(Client client, URI base) {
        return client.target(base).path("login").request()
                .post(Entity.json(ImmutableMap.of("username", username, "password", password)));
    }
}
