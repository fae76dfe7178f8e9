package vc.bjn.helios.jaxrs.feature;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.client.ClientBuilder;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.Test;

/**
 * /api/v2/foo/baz is served by /api/v1/foo/baz when only v1 defines /foo (Jersey's JDK HTTP server).
 */
public class CascadingApiVersionFeatureTest {

    @ApplicationPath("/api")
    public static class Api extends ResourceConfig {
        public Api() {
            // The feature gets the config so it can see which versioned paths are registered.
            register(new CascadingApiVersionFeature(this));
            register(V1Foo.class);
            register(V3Bar.class);
        }
    }

    @Path("/v1/foo")
    public static class V1Foo {
        @GET
        @Path("baz")
        public String baz() {
            return "v1 baz";
        }
    }

    @Path("/v3/bar")
    public static class V3Bar {
        @GET
        public String bar() {
            return "v3 bar";
        }
    }

    @Path("/v200000/qux")
    public static class V200000Qux {
        @GET
        public String qux() {
            return "v200000 qux";
        }
    }

    @Test
    public void concurrentFirstCallsAllGetTheFallback() throws Exception {
        ResourceConfig config = new ResourceConfig(V1Foo.class, V200000Qux.class);
        CascadingApiVersionFeature feature = new CascadingApiVersionFeature(config);
        // Building the handler initializes the feature without starting a server.
        new ApplicationHandler(config.register(feature));
        // v100000 lies between v1 and v200000. Only v1 defines foo, so the lower v1 is expected.
        Callable<String> call = () -> feature.getRealPath("v100000/foo/baz");
        // Four threads make the first lookups at the same time.
        for (Future<String> realPath : Executors.newFixedThreadPool(4).invokeAll(Collections.nCopies(4, call))) {
            assertEquals("/v1/foo/baz", realPath.get());
        }
    }

    @Test
    public void rewritesToTheClosestLowerVersion() {
        HttpServer server = JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:0/api/"), new Api());
        try {
            URI base = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
            assertEquals("v1 baz", ClientBuilder.newClient().target(base).path("v2/foo/baz").request().get(String.class));
            assertEquals("v3 bar", ClientBuilder.newClient().target(base).path("v5/bar").request().get(String.class));
            // bar exists only in v3, and no lower version has it, so v2 gets 404.
            assertEquals(404, ClientBuilder.newClient().target(base).path("v2/bar").request().get().getStatus());
        } finally {
            server.stop(0);
        }
    }
}
