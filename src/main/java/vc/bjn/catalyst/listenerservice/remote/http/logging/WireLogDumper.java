package vc.bjn.catalyst.listenerservice.remote.http.logging;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.HttpHeaders;

import org.apache.commons.io.IOUtils;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Keeps, per thread, the last HTTP request and response a client of this listener exchanged, so that an error about an
 * endpoint can carry them (credentials and request bodies, which hold passwords, are left out). Registered on every
 * HTTP client as a {@link Feature} bean.
 */
@Component
@Profile("default")
@Priority(Priorities.USER + 1000)
public class WireLogDumper implements Feature, ClientRequestFilter, ClientResponseFilter {

    /**
     * At most this many bytes of a response body go into the dump.
     */
    private static final int MAX_BODY = 4096;
    /**
     * Values stay with the thread until its next request. Pool threads keep the last exchange of
     * whatever used them before.
     */
    private static final ThreadLocal<String> LAST_REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<String> LAST_RESPONSE = new ThreadLocal<>();

    /** @return the last request sent on this thread, or null */
    public static String dumpRequest() {
        return LAST_REQUEST.get();
    }

    /** @return the last response received on this thread, or null */
    public static String dumpResponse() {
        return LAST_RESPONSE.get();
    }

    @Override
    public boolean configure(FeatureContext context) {
        // registering this instance already made it a request and response filter of the client
        return true;
    }

    @Override
    public void filter(ClientRequestContext request) {
        // The request body is never recorded, only the method, URI and headers.
        StringBuilder dump = new StringBuilder(request.getMethod()).append(' ').append(request.getUri()).append('\n');
        appendHeaders(dump, request.getStringHeaders());
        LAST_REQUEST.set(dump.toString());
        // Cleared so that a dump never pairs this request with the response of an earlier one.
        LAST_RESPONSE.remove();
    }

    @Override
    public void filter(ClientRequestContext request, ClientResponseContext response) throws IOException {
        StringBuilder dump = new StringBuilder().append(response.getStatus()).append(' ')
                .append(response.getStatusInfo().getReasonPhrase()).append('\n');
        appendHeaders(dump, response.getHeaders());
        if (response.hasEntity()) {
            // The whole entity is read into memory and then put back as a new stream, so the
            // caller can still read it.
            byte[] body = IOUtils.toByteArray(response.getEntityStream());
            response.setEntityStream(new ByteArrayInputStream(body));
            // ISO-8859-1 maps every byte to one char, so cutting at 4096 bytes cannot split a
            // character or fail to decode.
            dump.append('\n').append(new String(body, 0, Math.min(body.length, MAX_BODY), StandardCharsets.ISO_8859_1));
        }
        LAST_RESPONSE.set(dump.toString());
    }

    private static void appendHeaders(StringBuilder dump, Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // Header names are compared case-insensitively. These three values are masked, and the
            // header names are still listed.
            boolean secret = HttpHeaders.AUTHORIZATION.equalsIgnoreCase(header.getKey()) || HttpHeaders.COOKIE.equalsIgnoreCase(header.getKey())
                    || HttpHeaders.SET_COOKIE.equalsIgnoreCase(header.getKey());
            dump.append(header.getKey()).append(": ").append(secret ? "***" : String.join(", ", header.getValue())).append('\n');
        }
    }
}
