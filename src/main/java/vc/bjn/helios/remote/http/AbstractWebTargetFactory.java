package vc.bjn.helios.remote.http;

import java.net.URI;

import javax.inject.Provider;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.client.AutoClosableClient;
import org.glassfish.jersey.client.AutoClosableClientImpl;

/**
 * Base of the factories that make web targets on clients from a (prototype) client provider.
 */
public abstract class AbstractWebTargetFactory {

    private final Provider<Client> clientProvider;

    protected AbstractWebTargetFactory(Provider<Client> clientProvider) {
        this.clientProvider = clientProvider;
    }

    /**
     * @return a new client from the provider, to be closed by the caller (try-with-resources).
     */
    public AutoClosableClient newAutoClosableClient() {
        return new AutoClosableClientImpl(clientProvider.get());
    }

    protected WebTarget getTarget(Client client, URI uri) {
        return client.target(uri);
    }
}
