package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.config.HttpServerConfig;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

/**
 * Base of the Polycom dispatchers. Polycom endpoints fetch their meetings themselves from this listener's
 * pseudo Exchange Web Service, so pushing meetings means pointing their calendar settings at it.
 *
 * @param <STATE> per-request state the subclass passes around
 */
public abstract class PolycomHttpDispatcher<STATE> extends AbstractHttpDispatcher<STATE> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PolycomHttpDispatcher.class);

    private static final int PREFERRED_PORT = 443;

    @Autowired
    private HttpServerConfig httpServerConfig;

    @Autowired
    private PasswordDecryptionService passwordDecryptionService;

    /**
     * Fills the calendar settings: when enabled, server = this machine's address and pseudo-EWS port, user = the
     * endpoint id, password = the endpoint's own password, mailbox = endpointId@address (what the pseudo-EWS checks).
     *
     * @throws UnknownHostException when this machine's address can't be found
     */
    protected void populateCalendarConfig(Endpoint endpoint, PolycomCalendarConfig config, boolean enable)
            throws UnknownHostException, ExternalSystemException {
        config.setEnabled(enable);
        if (!enable) {
            return;
        }
        String host = InetAddress.getLocalHost().getHostAddress();
        int port = getPseudoEwsPort();
        config.setServer(port == PREFERRED_PORT ? host : host + ":" + port);
        config.setUsername(endpoint.getId());
        config.setMailbox(endpoint.getId() + "@" + host);
        try {
            config.setPassword(passwordDecryptionService.decryptPassword(endpoint));
        } catch (EncryptionException e) {
            throw new ListenerServiceException.AuthenticationFailed("Error decrypting endpoint password", e, endpoint.getUsername(), true,
                    endpoint.getId(), endpoint.getName(), endpoint.getIpAddress().getHostAddress(), null, null);
        }
    }

    private int getPseudoEwsPort() {
        Set<Integer> ports = httpServerConfig.getSuccessfulListeningPorts();
        if (ports.isEmpty()) {
            LOGGER.warn("The pseudo Exchange Web Service listens on no port; pointing endpoints at port {} anyway.", PREFERRED_PORT);
            return PREFERRED_PORT;
        }
        return ports.contains(PREFERRED_PORT) ? PREFERRED_PORT : ports.stream().min(Integer::compare).get();
    }
}
