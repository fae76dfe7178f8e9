package vc.bjn.catalyst.listenerservice.service.authentication;

import com.fasterxml.jackson.core.Base64Variants;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Path;

import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.glassfish.grizzly.http.util.HttpStatus;
import org.glassfish.jersey.uri.UriTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.remote.http.handlers.HttpHandlerBean;

/**
 * Uses a {@link Path} annotation to bind this handler to the given Pathlet.
 * When an HTTP request is received with a URI matching this path, the code in the path
 * is published as an {@link AuthCodeReceivedEvent} and a tiny GIF is returned.
 */
@Profile({"setup", "codereceive"})
@Path("/c0de")
@Component
public class AuthCodeHttpHandlerBean extends HttpHandlerBean {
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    private static final byte[] TINY_GIF = Base64Variants.MIME_NO_LINEFEEDS.decode("R0lGODlhAQABAAD/ACwAAAAAAQABAAACADs=");

    @Override
    public void service(Request request, Response response) throws Exception {
        UriTemplate template = new UriTemplate("/c0de/{id}");
        List<String> pathParam = new ArrayList<>();
        template.match(request.getRequestURI(), pathParam);
        if(pathParam.isEmpty()) {
            response.sendError(HttpStatus.BAD_REQUEST_400.getStatusCode());
            return;
        }

        this.applicationEventPublisher.publishEvent(new AuthCodeReceivedEvent(this, pathParam.get(0)));

        response.setStatus(HttpStatus.OK_200);
        response.setContentType("image/gif");
        response.getOutputStream().write(TINY_GIF);
        response.flush();
    }
}
