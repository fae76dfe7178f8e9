package org.glassfish.jersey.client;

import javax.ws.rs.client.Client;

/**
 * A JAX-RS {@link Client} usable in try-with-resources: prototype clients are never closed by Spring,
 * so their users close them through this interface.
 */
public interface AutoClosableClient extends Client, AutoCloseable {

    /**
     * Close the client and release its connections; never throws a checked exception.
     */
    @Override
    void close();
}
