package vc.bjn.catalyst.listenerservice.remote.http.security.dispatcher;

import java.net.URI;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs in to a device before the first request sent through it and sends the session cookie the device gave on every
 * request. A refused login becomes a WebApplicationException with the device's status (401 for a wrong password).
 */
public abstract class AbstractSessionLoginFilter implements ClientRequestFilter {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSessionLoginFilter.class);

    protected final String username;
    protected final String password;
    private final String cookieName;
    private String session;

    protected AbstractSessionLoginFilter(String username, String password, String cookieName) {
        this.username = username;
        this.password = password;
        this.cookieName = cookieName;
    }

    /**
     * Sends the device's login request.
     *
     * @param base the device's base URI ("/" of the request's URI)
     */
    protected abstract Response login(Client client, URI base);

    @Override
    public void filter(ClientRequestContext request) {
        if (session == null) {
            URI base = request.getUri().resolve("/");
            LOGGER.debug("logging in to {} as {}", base, username);
            Response response = login(request.getClient(), base);
            try {
                NewCookie cookie = response.getCookies().get(cookieName);
                if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL || cookie == null) {
                    throw new WebApplicationException("login to " + base + " failed", response.getStatus() == 200 ? 401 : response.getStatus());
                }
                session = cookie.getValue();
            } finally {
                response.close();
            }
        }
        request.getHeaders().add(HttpHeaders.COOKIE, cookieName + "=" + session);
    }
}
