/*
 * Rewrites the Content-Type header of responses received by a JAX-RS client. A media type that
 * lacks a charset parameter gets the configured one added, so the entity is decoded with the
 * charset the device really uses.
 */
package vc.bjn.catalyst.listenerservice.remote.http;

import java.nio.charset.Charset;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

/**
 * Gives responses that declare a content type without a charset the charset the device really uses.
 */
public class ResponseContentEncodingFilter implements ClientResponseFilter {

    private final Charset charset;

    public ResponseContentEncodingFilter(Charset charset) {
        this.charset = charset;
    }

    @Override
    public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) {
        MediaType mediaType = responseContext.getMediaType();
        // A response with no media type, or one that already names a charset, keeps its header.
        // For example, text/xml with UTF-8 configured becomes text/xml with charset=UTF-8.
        if (mediaType != null && !mediaType.getParameters().containsKey(MediaType.CHARSET_PARAMETER)) {
            responseContext.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, mediaType.withCharset(charset.name()).toString());
        }
    }
}
