package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemResponseException;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * A command connection to an endpoint (SSH), used in try-with-resources.
 */
public interface EndpointConnection extends AutoCloseable {

    /**
     * Connects and logs in to the endpoint.
     *
     * @return what the endpoint said on connecting
     */
    String open(Endpoint endpoint) throws ExternalSystemException;

    /**
     * Sends one command and returns the endpoint's answer.
     */
    String call(String request) throws ExternalSystemResponseException;

    boolean isConnected();

    @Override
    void close();
}
