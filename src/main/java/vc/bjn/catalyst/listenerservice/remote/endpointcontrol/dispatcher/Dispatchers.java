/*
 * Indexes every injected Dispatcher by the control protocol it reports, once after injection, then
 * answers lookups for an endpoint from that map.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.UnknownControlProtocol;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * Finds the {@link Dispatcher} for an endpoint by its control protocol.
 */
@Component
@Profile("default")
public class Dispatchers {
    private static final Logger LOGGER = LoggerFactory.getLogger(Dispatchers.class);

    /**
     * If two dispatchers report the same protocol, the later one in the injected list replaces the
     * earlier one.
     */
    private final Map<ControlProtocol, Dispatcher> byProtocol = new EnumMap<>(ControlProtocol.class);

    /**
     * Not required: with no Dispatcher beans the list stays null, the map stays empty and every
     * lookup throws.
     */
    @Autowired(required = false)
    private List<Dispatcher> dispatchers;

    @PostConstruct
    void index() {
        if (dispatchers != null) {
            for (Dispatcher dispatcher : dispatchers) {
                byProtocol.put(dispatcher.getControlProtocol(), dispatcher);
            }
        }
        LOGGER.debug("dispatchers for {}", byProtocol.keySet());
    }

    /**
     * @return the dispatcher for the endpoint's control protocol
     * @throws UnknownControlProtocol when no dispatcher speaks it
     */
    public Dispatcher getForEndpoint(Endpoint endpoint) throws UnknownControlProtocol {
        ControlProtocol controlProtocol = endpoint.getControlProtocol();
        // A null protocol is treated like an unknown one, so both give UnknownControlProtocol,
        // with the protocol (or null) and the endpoint id in the message.
        Dispatcher dispatcher = controlProtocol == null ? null : byProtocol.get(controlProtocol);
        if (dispatcher == null) {
            throw new UnknownControlProtocol("No dispatcher for control protocol " + controlProtocol + " of endpoint " + endpoint.getId());
        }
        return dispatcher;
    }
}
