package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.client.AutoClosableClient;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * Builds HTTP targets (base URI and login) for endpoints.
 */
public interface EndpointTargetFactory {

    /**
     * @return a target at the endpoint's base URI with its login registered
     */
    WebTarget forEndpoint(Client client, Endpoint endpoint);

    /**
     * Registers the login the control protocol uses on the target.
     */
    WebTarget configureAuth(Endpoint endpoint, ControlProtocol controlProtocol, WebTarget target) throws EncryptionException;

    /**
     * @return a new dispatcher HTTP client, to be closed by the caller
     */
    AutoClosableClient newAutoClosableClient();
}
