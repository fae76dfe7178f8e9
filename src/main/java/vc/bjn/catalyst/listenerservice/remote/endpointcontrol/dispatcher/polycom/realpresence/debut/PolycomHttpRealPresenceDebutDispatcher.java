/*
 * Controls Polycom RealPresence Debut endpoints through a JSON REST API rooted at /api/. It dials,
 * hangs up, sets and reads the microphone mute, reads call state and pushes calendar settings.
 * Every request goes through one generic sendCommand that issues the given HTTP verb, sends params
 * as a JSON body when they are non-null and translates transport and HTTP errors. Replies default
 * to JsonNode. Methods that act alone open and close their own client, while the state queries
 * reuse the caller's client.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.realpresence.debut;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.AutoClosableClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.PolycomCalendarConfig;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.PolycomHttpDispatcher;
import vc.bjn.helios.jaxrs.util.ExceptionConverter;

@Component
@Profile("default")
public class PolycomHttpRealPresenceDebutDispatcher extends PolycomHttpDispatcher<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PolycomHttpRealPresenceDebutDispatcher.class);

    private static final String API_ROOT = "/api/";
    private static final String COMMAND_DIAL = "calls/make_call";
    private static final String COMMAND_HANGUP = "calls/drop_call";
    private static final String COMMAND_IS_CALL_ACTIVE = "calls/call_state";
    private static final String COMMAND_MIC_MUTE = "calls/audio_mute";

    private static final String PARAM_DIAL_URI = "uri";
    private static final String PARAM_DISPLAY_NAME = "display_name";
    private static final String PARAM_RATE = "rate";
    private static final String PARAM_CALL_TYPE = "call_type";

    /**
     * Loaded once per instance from the "messages" bundle in the JVM default locale; getString
     * throws MissingResourceException if the key is absent.
     */
    private final ResourceBundle strings = ResourceBundle.getBundle(
            "messages", Locale.getDefault());

    @Override
    public void dial(Endpoint endpoint, String bridgeAddress)
            throws ListenerServiceException.ExternalSystemException {

        try (AutoClosableClient client = endpointTargetFactory.newAutoClosableClient()) {

            Map<String, Object> params = new HashMap<>();
            params.put(PARAM_DIAL_URI, bridgeAddress);
            params.put(PARAM_DISPLAY_NAME, strings.getString("bluejeans"));
            // The rate goes out as a JSON number, unlike the HDX form field.
            params.put(PARAM_RATE, 4096);
            // Chooses among the string codes "0", "1" and "2" for the endpoint's protocol case.
            params.put(PARAM_CALL_TYPE, SignalingProtocol.getForEndpoint(endpoint, "0", "1", "2"));

            // The body is read as a String and discarded; a non-2xx reply raises
            // WebApplicationException inside sendCommand, where it is translated.
            this.sendCommand(client, endpoint, HttpMethod.POST, COMMAND_DIAL, params, String.class);
        }
    }

    @Override
    public void hangUp(Endpoint endpoint)
            throws ListenerServiceException.ExternalSystemException {

        try (AutoClosableClient client = endpointTargetFactory.newAutoClosableClient()) {

            // DELETE with no body; the parsed JsonNode reply is ignored.
            this.sendCommand(client, endpoint, HttpMethod.DELETE, COMMAND_HANGUP, null);
        }
    }

    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute)
            throws ListenerServiceException.ExternalSystemException {

        try (AutoClosableClient client = endpointTargetFactory.newAutoClosableClient()) {

            // Sends {"enableMute": true} or {"enableMute": false} as the JSON body.
            Map<String, Object> params = ImmutableMap.of("enableMute", shouldMute);

            this.sendCommand(client, endpoint, HttpMethod.PUT, COMMAND_MIC_MUTE, params);
        }
    }

    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, Void state)
            throws ListenerServiceException.ExternalSystemException {

        JsonNode response = this.sendCommand(client, endpoint, HttpMethod.GET, COMMAND_IS_CALL_ACTIVE, null);

        // A missing status field yields null, which counts as active; only exactly "DISCONNECTED"
        // means no call.
        return !"DISCONNECTED".equals(response.path("status").textValue());
    }

    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, Void state)
            throws ListenerServiceException.ExternalSystemException {

        JsonNode response = this.sendCommand(client, endpoint, HttpMethod.GET, COMMAND_MIC_MUTE, null);

        // A missing or non-boolean mute field gives false.
        return response.path("mute").booleanValue();
    }

    @Override
    public boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force)
            throws ListenerServiceException.ExternalSystemException {

        boolean enableCalendarPush = CalendarPushMode.ENABLED == endpoint.getCalendarPushMode();
        Response response = null;

        try (AutoClosableClient client = endpointTargetFactory.newAutoClosableClient()) {

            PolycomCalendarConfig calendarConfig = new DebutCalendarConfig();
            populateCalendarConfig(endpoint, calendarConfig, enableCalendarPush);

            // The config is nested under calendarSettings and sent as a PUT to /api/settings.
            Map<String, Object> params = ImmutableMap.of("calendarSettings", calendarConfig);

            response = this.sendCommand(client, endpoint, HttpMethod.PUT, "settings", params, Response.class);
            // This API signals success with any 2xx status, unlike the HDX page's 302.
            if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                throw transformHttpException(ExceptionConverter.forResponse(response), endpoint);
            }

        } catch (UnknownHostException e) {
            // Logged rather than thrown, so the method still returns true with nothing pushed.
            LOGGER.error("Unable to determine this machine's IP address; Polycom RealPresence Debut calendar pushes won't work.");
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (Throwable ignored) {
                }
            }
        }

        return true;
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.POLYCOM_HTTP_REALPRESENCE_DEBUT;
    }

    private JsonNode sendCommand(Client client, Endpoint endpoint, HttpMethod verb, String command,
                                       Map<String, Object> params )
            throws ListenerServiceException.ExternalSystemException {

        return sendCommand(client, endpoint, verb, command, params, JsonNode.class);
    }

    private <T> T sendCommand(Client client, Endpoint endpoint, HttpMethod verb, String command,
                              Map<String, Object> params, Class<T> responseClass)
            throws ListenerServiceException.ExternalSystemException {

        try {
            // With null params no entity is sent, which is how the GET and DELETE calls go out
            // without a body.
            Entity<Map<String, Object>> requestBody = params == null ? null : Entity.json(params);
            return endpointTargetFactory.forEndpoint(client, endpoint)
                    .path(API_ROOT).path(command).request()
                    .method(verb.name(), requestBody, responseClass);
        } catch (ProcessingException | WebApplicationException e) {
            // Both transport failures and non-2xx replies become the endpoint's external-system
            // exception.
            throw transformHttpException(e, endpoint);
        }
    }

}
