package vc.bjn.catalyst.listenerservice.remote.http.handlers;

import javax.ws.rs.Path;

import org.glassfish.grizzly.http.server.HttpHandler;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * A Grizzly {@link HttpHandler} that is a Spring bean. HttpServerConfig registers every such bean
 * under the URL pattern given by the {@link Path} annotation of its class: the path itself and everything below it.
 */
public abstract class HttpHandlerBean extends HttpHandler {

    /**
     * @return the URL pattern this handler serves, e.g. {@code /c0de/*} for {@code @Path("/c0de")}.
     */
    public String getMapping() {
        // Spring's findAnnotation also looks at superclasses and interfaces.
        Path path = AnnotationUtils.findAnnotation(getClass(), Path.class);
        if (path == null) {
            throw new IllegalStateException(getClass().getName() + " has no @Path annotation");
        }
        String value = path.value().startsWith("/") ? path.value() : "/" + path.value();
        return value.endsWith("/") ? value + "*" : value + "/*";
    }
}
