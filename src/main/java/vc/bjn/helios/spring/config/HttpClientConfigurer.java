package vc.bjn.helios.spring.config;

import org.glassfish.jersey.client.ClientConfig;

/**
 * A bean that adjusts the configuration of every client made by {@link HttpClientConfig}.
 */
public interface HttpClientConfigurer {

    /**
     * @param config the configuration of the client being built.
     */
    void configureClient(ClientConfig config);
}
