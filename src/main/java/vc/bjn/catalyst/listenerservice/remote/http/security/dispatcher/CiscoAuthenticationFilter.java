/*
 * Logs in to a Cisco xAPI device by posting an empty text body to xmlapi/session/begin with Basic
 * credentials. The parent filter then keeps the SessionId cookie from the reply and sends it on
 * later requests.
 */
package vc.bjn.catalyst.listenerservice.remote.http.security.dispatcher;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * Cisco (Tandberg) xAPI session: POST /xmlapi/session/begin with Basic credentials, session cookie "SessionId".
 * (No dispatcher uses it yet.)
 */
public class CiscoAuthenticationFilter extends AbstractSessionLoginFilter {

    public CiscoAuthenticationFilter(String username, String password) {
        super(username, password, "SessionId");
    }

    @Override
    protected Response login(Client client, URI base) {
        // The credentials are username:password encoded as UTF-8 and then Base64. For example,
        // user a with password b gives YTpi.
        String credentials = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        return client.target(base).path("xmlapi/session/begin").request()
                .header(HttpHeaders.AUTHORIZATION, "Basic " + credentials)
                .post(Entity.text(""));
    }
}
