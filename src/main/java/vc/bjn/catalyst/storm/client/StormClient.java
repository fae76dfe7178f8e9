/*
 * Each resource group is a small inner object whose methods build a path and call the shared
 * private get. That get opens a fresh JAX-RS client, asks for JSON, adds the current Authorization
 * header, and turns a non-2xx answer or a transport failure into GeneratedStormClientException.
 * The constructor is package-private; StormClientBuilder calls it.
 */
package vc.bjn.catalyst.storm.client;

import java.util.List;
import java.util.Map;

import javax.inject.Provider;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.entity.MessagingNetConfig;

/**
 * Client of the Relay REST API (paths under the API root, JSON). Each call takes a new JAX-RS client from the
 * provider and closes it. A Relay error, or Relay being unreachable, is a {@link GeneratedStormClientException}.
 */
public class StormClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(StormClient.class);

    private final String apiRoot;
    /**
     * Evaluated on every call, so a token that changes between calls is picked up; null means no
     * Authorization header is sent.
     */
    private final Provider<String> authorization;
    /**
     * Must give a new client on each call, because get closes the client it receives.
     */
    private final Provider<Client> httpClientProvider;

    StormClient(String apiRoot, Provider<String> authorization, Provider<Client> httpClientProvider) {
        this.apiRoot = apiRoot;
        this.authorization = authorization;
        this.httpClientProvider = httpClientProvider;
    }

    /**
     * Each accessor returns a new view with no state of its own; all calls go through this
     * client's fields.
     */
    public ListenerServices listenerservices() {
        return new ListenerServices();
    }

    public Meetings meetings() {
        return new Meetings();
    }

    public Endpoints endpoints() {
        return new Endpoints();
    }

    public DialStyles dialstyles() {
        return new DialStyles();
    }

    /** {@code listenerservices} calls. */
    public class ListenerServices {
        /** GET listenerservices/{id}/config */
        public MessagingNetConfig config(String listenerServiceId) throws GeneratedStormClientException {
            return get("listenerservices/" + listenerServiceId + "/config", null, null, new GenericType<MessagingNetConfig>() { });
        }

        /** GET listenerservices/version: the latest released version of the Listener Service. */
        public String version() throws GeneratedStormClientException {
            Map<String, String> answer = get("listenerservices/version", null, null, new GenericType<Map<String, String>>() { });
            // Null when the answer maps to null or has no "version" key.
            return answer == null ? null : answer.get("version");
        }
    }

    /** {@code meetings} calls. */
    public class Meetings {
        /** GET meetings/{instanceId} */
        public Meeting get(String meetingInstanceId) throws GeneratedStormClientException {
            // StormClient.this is needed because this class's own one-argument get hides the outer
            // four-argument get.
            return StormClient.this.get("meetings/" + meetingInstanceId, null, null, new GenericType<Meeting>() { });
        }

        /** GET meetings?endpointId={id} */
        public List<Meeting> list(String endpointId) throws GeneratedStormClientException {
            // For example, list("e1") gives GET <apiRoot>/meetings?endpointId=e1.
            return StormClient.this.get("meetings", "endpointId", endpointId, new GenericType<List<Meeting>>() { });
        }
    }

    /** {@code endpoints} calls. */
    public class Endpoints {
        /** GET endpoints/{id} */
        public Endpoint get(String endpointId) throws GeneratedStormClientException {
            return StormClient.this.get("endpoints/" + endpointId, null, null, new GenericType<Endpoint>() { });
        }
    }

    /** {@code dialstyles} calls. */
    public class DialStyles {
        /** GET dialstyles/{id} */
        public DialStyle get(String dialStyleId) throws GeneratedStormClientException {
            return StormClient.this.get("dialstyles/" + dialStyleId, null, null, new GenericType<DialStyle>() { });
        }
    }

    private <T> T get(String path, String queryName, String queryValue, GenericType<T> type)
            throws GeneratedStormClientException {
        Client client = httpClientProvider.get();
        try {
            WebTarget target = client.target(apiRoot).path(path);
            if (queryName != null) {
                // Every caller passes either no query parameter or exactly one.
                target = target.queryParam(queryName, queryValue);
            }
            Invocation.Builder request = target.request(MediaType.APPLICATION_JSON_TYPE);
            String auth = authorization.get();
            if (auth != null) {
                request.header(HttpHeaders.AUTHORIZATION, auth);
            }
            LOGGER.debug("GET {}", target.getUri());
            Response response = request.get();
            // Any status outside 2xx, redirects included, is an error. The status and the body
            // read as text go into the exception; for example, a 404 carries Relay's message.
            if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                throw new GeneratedStormClientException(response.getStatus(), response.readEntity(String.class));
            }
            return response.readEntity(type);
        } catch (ProcessingException e) {
            // Connection failures, and bodies that cannot be read as the requested type, arrive
            // here with status 0. A GeneratedStormClientException from the status check is not a
            // ProcessingException, so it passes through unchanged.
            throw new GeneratedStormClientException(0, "Relay unreachable or unreadable answer: " + e.getMessage(), e);
        } finally {
            // Closes the per-call client on every path, after the entity has been read.
            client.close();
        }
    }
}
