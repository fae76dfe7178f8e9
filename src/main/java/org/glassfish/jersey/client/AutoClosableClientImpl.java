/*
 * Lets a plain JAX-RS Client be handed out as an AutoClosableClient by forwarding every call to
 * the one client given at construction. Getters and target or invocation factories return the
 * delegate's own objects. The configuration methods (property, register) forward the call and then
 * return this wrapper, so chained configuration keeps working on the wrapper. close() goes
 * straight through, so the wrapper and the delegate share a single lifecycle.
 */
package org.glassfish.jersey.client;

import java.net.URI;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation.Builder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.UriBuilder;

/**
 * {@link AutoClosableClient} that delegates every call to a wrapped {@link Client} and closes it on {@link #close()}.
 */
public class AutoClosableClientImpl implements AutoClosableClient {

    /**
     * The only state; it is set once and never checked for null, so a null delegate only fails,
     * with a NullPointerException, on the first forwarded call.
     */
    private final Client delegate;

    public AutoClosableClientImpl(Client delegate) {
        this.delegate = delegate;
    }

    @Override
    public void close() {
        // Closing the wrapper closes the wrapped client itself; there is no separate open or
        // closed flag here.
        delegate.close();
    }

    @Override
    public WebTarget target(String uri) {
        // The returned WebTarget belongs to the delegate, so requests built from it do not pass
        // back through this wrapper.
        return delegate.target(uri);
    }

    @Override
    public WebTarget target(URI uri) {
        return delegate.target(uri);
    }

    @Override
    public WebTarget target(UriBuilder uriBuilder) {
        return delegate.target(uriBuilder);
    }

    @Override
    public WebTarget target(Link link) {
        return delegate.target(link);
    }

    @Override
    public Builder invocation(Link link) {
        return delegate.invocation(link);
    }

    @Override
    public SSLContext getSslContext() {
        return delegate.getSslContext();
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return delegate.getHostnameVerifier();
    }

    @Override
    public Configuration getConfiguration() {
        return delegate.getConfiguration();
    }

    @Override
    public Client property(String name, Object value) {
        // The delegate's return value is dropped, and this wrapper is returned instead of the
        // delegate's Client.
        delegate.property(name, value);
        // Returning this means a chain such as register(A).register(B) stays on the wrapper. The
        // caller never ends up holding the bare delegate.
        return this;
    }

    @Override
    public Client register(Class<?> componentClass) {
        delegate.register(componentClass);
        return this;
    }

    @Override
    public Client register(Class<?> componentClass, int priority) {
        delegate.register(componentClass, priority);
        return this;
    }

    @Override
    public Client register(Class<?> componentClass, Class<?>... contracts) {
        delegate.register(componentClass, contracts);
        return this;
    }

    @Override
    public Client register(Class<?> componentClass, Map<Class<?>, Integer> contracts) {
        delegate.register(componentClass, contracts);
        return this;
    }

    @Override
    public Client register(Object component) {
        delegate.register(component);
        return this;
    }

    @Override
    public Client register(Object component, int priority) {
        delegate.register(component, priority);
        return this;
    }

    @Override
    public Client register(Object component, Class<?>... contracts) {
        delegate.register(component, contracts);
        return this;
    }

    @Override
    public Client register(Object component, Map<Class<?>, Integer> contracts) {
        delegate.register(component, contracts);
        return this;
    }
}
