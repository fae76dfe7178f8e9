package vc.bjn.catalyst.listenerservice.remote.http.security.dispatcher;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Set;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Polycom HDX that has just accepted a login answers the request with a redirect to its start page instead of
 * carrying it out. This filter follows that redirect in the background (so the device finishes its login), then sends
 * the original request again and puts its answer in place of the redirect.
 */
public class PolycomHdxAfterLogInRedirectBackgrounder implements ClientResponseFilter {
    private static final Logger LOGGER = LoggerFactory.getLogger(PolycomHdxAfterLogInRedirectBackgrounder.class);

    /** The start pages an HDX redirects to after a login; the HTTP client must not follow redirects to them. */
    public static final Set<String> UNWANTED_LOGIN_REDIRECTS = ImmutableSet.of("/", "/index.htm", "/u_index.htm", "/a_index.htm");

    /**
     * This marks the replayed request so that, if the replay is redirected again, this filter lets
     * it through instead of looping.
     */
    private static final String REPLAYED = PolycomHdxAfterLogInRedirectBackgrounder.class.getName() + ".replayed";

    @Override
    public void filter(ClientRequestContext request, ClientResponseContext response) throws IOException {
        URI location = response.getLocation();
        if (response.getStatusInfo().getFamily() != Response.Status.Family.REDIRECTION || location == null
                || !UNWANTED_LOGIN_REDIRECTS.contains(location.getPath()) || request.getProperty(REPLAYED) != null) {
            return;
        }
        LOGGER.debug("HDX redirected {} to its start page {} after log-in; repeating the request", request.getUri(), location);
        // The headers are copied so that both the follow-up GET and the replay carry the same
        // login headers.
        MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>(request.getHeaders());
        // A relative Location is resolved against the request URI. The response is closed at once
        // to release the connection.
        request.getClient().target(request.getUri().resolve(location)).request().headers(headers).get().close();

        // The same entity object is sent again with the original media type.
        Invocation.Builder builder = request.getClient().target(request.getUri()).request().headers(headers).property(REPLAYED, true);
        Response again = request.hasEntity()
                ? builder.method(request.getMethod(), Entity.entity(request.getEntity(), request.getMediaType()))
                : builder.method(request.getMethod());
        response.setStatus(again.getStatus());
        response.getHeaders().clear();
        again.getStringHeaders().forEach((name, values) -> response.getHeaders().addAll(name, values));
        // The redirect's own body is closed before it is replaced.
        response.getEntityStream().close();
        response.setEntityStream(again.hasEntity() ? again.readEntity(InputStream.class) : null);
        // When a body is handed on, "again" stays open so its stream remains readable. It is
        // closed here only when there is none.
        if (response.getEntityStream() == null) {
            again.close();
        }
    }
}
