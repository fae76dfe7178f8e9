/*
 * Turns one command message into a reply. handle first reads the JSON body into the single Command
 * shape that every command shares. It then chooses the action by command name: endpoint commands
 * go to the Dispatcher that Dispatchers picks for the endpoint, and pollForUpdates goes to the
 * Exchange calendar polling service instead. A body that can't be read, a missing endpoint, a
 * wrong topic or an unknown name ends in BadCommand; ListenerServiceException raised by the
 * dispatcher calls is passed on to the caller.
 */
package vc.bjn.catalyst.listenerservice.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.EndpointCapability;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.BadCommand;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CalendarPollResult;
import vc.bjn.catalyst.data.message.result.RemoteResult;
import vc.bjn.catalyst.data.message.result.SuccessResult;
import vc.bjn.catalyst.listenerservice.remote.calendar.exchange.ExchangeCalendarPollingService;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;

/**
 * Carries out Relay's commands. The command name is a {@link Dispatcher} method name, sent on
 * {@code <enterprise>$<listenerServiceId>.<command>} with a JSON body: dial {endpoint, dialString}, hangUp {endpoint},
 * getCallState {endpoint}, setMicrophoneMuted {endpoint, muted}, pushMeetings {endpoint, dialStyle, meetings, force};
 * and pollForUpdates {endpoints} on {@code <enterprise>$exchange.pollForUpdates}.
 */
@Component
@Profile("default")
public class Handlers {
    private static final Logger LOGGER = LoggerFactory.getLogger(Handlers.class);

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private Dispatchers dispatchers;

    /**
     * Optional bean: it stays null when no ExchangeCalendarPollingService exists, and then every
     * pollForUpdates ends in BadCommand.
     */
    @Autowired(required = false)
    private ExchangeCalendarPollingService exchangeCalendarPollingService;

    /**
     * @param topic the routing key of the command
     * @param commandName the command, the part of the topic after the first dot
     * @param body the JSON body
     * @return the reply
     * @throws BadCommand for an unknown command or a body that can't be read (no reply is sent)
     */
    public RemoteResult handle(String topic, String commandName, byte[] body) throws ListenerServiceException {
        Command command;
        try {
            // Every command is read into the same Command type, so the fields a command doesn't
            // send stay null or false; for example, a dial body without "muted" gives muted=false.
            command = objectMapper.readValue(body, Command.class);
        } catch (IOException e) {
            throw new BadCommand("Unreadable body of command " + commandName, e, body);
        }
        // Jackson returns null for a body that is the JSON literal null, so this case is separate
        // from an unreadable body.
        if (command == null) {
            throw new BadCommand("Empty body of command " + commandName, body);
        }
        LOGGER.debug("Handling {} on {}", commandName, topic);
        // Read once for all the cases below; it may be null, which dispatcher() turns into
        // BadCommand for every endpoint command, while pollForUpdates never reads it.
        Endpoint endpoint = command.getEndpoint();
        switch (commandName) {
            case "dial":
                dispatcher(endpoint, body).dial(endpoint, command.getDialString());
                return new SuccessResult(true);
            case "hangUp":
                dispatcher(endpoint, body).hangUp(endpoint);
                return new SuccessResult(true);
            case "getCallState":
                return dispatcher(endpoint, body).getCallState(endpoint);
            case "setMicrophoneMuted":
                // Rejects only when the protocol is known and its default capabilities lack
                // MUTE_MICROPHONE. A null endpoint passes here and is then rejected by
                // dispatcher(), and a null protocol leaves the decision to the dispatcher. The
                // rejection is a plain ListenerServiceException, not BadCommand.
                if (endpoint != null && endpoint.getControlProtocol() != null
                        && !endpoint.getControlProtocol().getDefaultCapabilities().contains(EndpointCapability.MUTE_MICROPHONE)) {
                    throw new ListenerServiceException("Endpoints controlled by " + endpoint.getControlProtocol()
                            + " can't mute the microphone");
                }
                dispatcher(endpoint, body).setMicrophoneMuted(endpoint, command.isMuted());
                return new SuccessResult(true);
            case "pushMeetings":
                // The boolean from pushMeetings becomes the reply's success flag, so false is a
                // normal reply and not an error.
                return new SuccessResult(dispatcher(endpoint, body).pushMeetings(endpoint, command.getDialStyle(),
                        command.getMeetings(), command.isForce()));
            case "pollForUpdates":
                // All three must hold: the optional bean exists, the routing key carries the
                // exchange topic, and an endpoints list was sent. An empty list passes this check.
                if (exchangeCalendarPollingService != null && topic.contains("$exchange.") && command.getEndpoints() != null) {
                    return new CalendarPollResult(exchangeCalendarPollingService.pollForUpdates(command.getEndpoints()));
                }
                throw new BadCommand("pollForUpdates needs Exchange configured, the exchange topic and endpoints", body);
            default:
                throw new BadCommand("Unknown command " + commandName, body);
        }
    }

    /**
     * Shared guard for the endpoint commands, so a body without an endpoint becomes BadCommand
     * before any dispatcher is looked up.
     */
    private Dispatcher dispatcher(Endpoint endpoint, byte[] body) throws ListenerServiceException {
        if (endpoint == null) {
            throw new BadCommand("Command without an endpoint", body);
        }
        return dispatchers.getForEndpoint(endpoint);
    }

    /**
     * The body of any command.
     */
    @Data
    static class Command {
        /**
         * Read by every command except pollForUpdates, which uses the endpoints list instead.
         */
        private Endpoint endpoint;
        private String dialString;
        private boolean muted;
        private DialStyle dialStyle;
        private List<Meeting> meetings;
        private boolean force;
        private List<Endpoint> endpoints;
    }
}
