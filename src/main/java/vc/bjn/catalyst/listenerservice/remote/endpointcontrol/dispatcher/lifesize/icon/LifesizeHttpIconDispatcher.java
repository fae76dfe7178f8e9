/*
 * Controls a video endpoint through its HTTP JSON API, turning dial, hang-up, mute and
 * calendar-push requests into named commands posted by sendCommand. dial, hangUp,
 * setMicrophoneMuted and pushMeetings each open a client and share it across every command they
 * send, while isCallActive and isMicrophoneMuted use a client supplied by the caller. Processing
 * and HTTP status failures are converted to ExternalSystemException through
 * transformHttpException. pushMeetings must run its commands in order: enable the scheduling
 * manager, page through the existing entries, delete those absent from the new bookings, then save
 * the new bookings.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.lifesize.icon;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;

import org.glassfish.jersey.client.AutoClosableClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.icon.LifesizeIconBookingsFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

/**
 * Dispatcher implementation for Lifesize Icon devices. This implementation sends its commands
 * as JSON over the endpoint's HTTP API. See the Lifesize Icon API documentation for additional
 * details on the API commands used by this implementation.
 *
 */
@Component
@Profile({ "default" })
public class LifesizeHttpIconDispatcher extends AbstractHttpDispatcher<Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(LifesizeHttpIconDispatcher.class);

    // Keys of every request body: the command name goes under "call" and its arguments under
    // "params".
    private static final String REQUEST_ENTITY_CALL = "call";
    private static final String REQUEST_ENTITY_PARAMS = "params";
    // Response field read in two ways: from the entries command it is a handle for paging, and
    // from the get-next command a status where any non-zero value ends the paging loop.
    private static final String RESPONSE_CODE = "_rv";

    // Command names are sent both as the last URL path segment and inside the request body.
    private static final String COMMAND_DIAL = "Conf_dialCall";
    private static final String COMMAND_HANGUP = "Conf_terminateConferenceCalls";
    private static final String COMMAND_ISCALLACTIVE = "Conf_getNumConnectedCalls";

    private static final String COMMAND_MUTE_MIC = "Audio_mute";
    private static final String COMMAND_UNMUTE_MIC = "Audio_unmute";
    private static final String COMMAND_ISMICMUTED = "Audio_getMuteState";

    private static final String COMMAND_MANAGER_GET_NEXT = "Manager_getNext";
    private static final String COMMAND_MANAGER_GET_ENTRIES = "Manager_getEntries";
    private static final String COMMAND_MANAGER_SET_ENABLED = "Manager_setManagerEnabled";
    private static final String COMMAND_MANAGER_GET_ENABLED = "Manager_getManagerEnabled";
    private static final String COMMAND_MANAGER_DELETE_ENTRIES = "Manager_deleteEntries";
    private static final String COMMAND_MANAGER_SAVE_ENTRIES = "Manager_saveEntries";

    // Injected collaborators; none are reassigned after injection, so one instance serves all
    // calls.
    @Autowired
    private PasswordDecryptionService decrypter;

    @Autowired
    private LifesizeIconBookingsFactory bookingsFactory;

    @Autowired
    private ObjectMapper objectMapper;

    @Override
    public void dial(Endpoint endpoint, String bridgeAddress) throws ExternalSystemException {
        try (AutoClosableClient client = endpointTargetFactory.newAutoClosableClient()) {

            // Reuses the same client and passes a null state, since the state type is Void; no
            // dial is sent while a call is already connected.
            if (!isCallActive(endpoint, client, null)) {

                Map<String, Object> params = new HashMap<>();
                params.put("bitrate", "0");
                params.put("confUid", "");
                params.put("from", "");
                params.put("name", "");
                params.put("number", bridgeAddress);
                // The protocol string is chosen from the endpoint's signaling protocol among the
                // three given values.
                params.put("protocol", SignalingProtocol.getForEndpoint(endpoint, "", "h323", "sip"));
                params.put("transId", "");
                params.put("type", "video");

                sendCommand(client, endpoint, COMMAND_DIAL, params);
            }
        } catch (ProcessingException | WebApplicationException e) {
            // Connection and HTTP status errors from any step, including the active-call check,
            // surface as ExternalSystemException.
            throw transformHttpException(e, endpoint);
        }

    }

    @Override
    public void hangUp(Endpoint endpoint) throws ExternalSystemException {
        try (AutoClosableClient client = endpointTargetFactory.newAutoClosableClient()) {
            // Sends an empty conference id with the terminate command.
            sendCommand(client, endpoint, COMMAND_HANGUP, ImmutableMap.of("confUid", ""));
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, Void state) throws ExternalSystemException {
        try {
            JsonNode response = sendCommand(client, endpoint, COMMAND_ISCALLACTIVE, null);
            // Any non-zero count counts as active, so a total of 2 yields true and only 0 yields
            // false.
            return 0 != response.get("total").asInt();
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, Void state) throws ExternalSystemException {
        try {
            JsonNode response = sendCommand(client, endpoint, COMMAND_ISMICMUTED, null);
            // Only the exact text "unmuted" means unmuted; any other state, or a non-text value
            // giving null, is reported as muted.
            return !"unmuted".equals(response.get("state").textValue());
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ExternalSystemException {
        try (AutoClosableClient client = endpointTargetFactory.newAutoClosableClient()) {
            final String command = shouldMute ? COMMAND_MUTE_MIC : COMMAND_UNMUTE_MIC;
            // Muting targets all inputs; unmuting passes null, which sendCommand replaces with an
            // empty params object.
            final Map<String, String> params = shouldMute ? ImmutableMap.of("inChoice", "all") : null;
            sendCommand(client, endpoint, command, params);
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    @Override
    public boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force) throws ExternalSystemException {

        try (AutoClosableClient client = endpointTargetFactory.newAutoClosableClient()) {
            // The manager counts as enabled only when "enabled" is the integer 1; intValue gives 0
            // for a non-integer node, which leads to enabling it.
            boolean isManagerEnabled = 1 == sendCommand(client, endpoint, COMMAND_MANAGER_GET_ENABLED, null).get("enabled").intValue();
            if (!isManagerEnabled) {
                LOGGER.info("calendarPush: Lifesize Icon has its scheduling manager disabled, enabling it for calendar push. {}", endpoint);
                // Enabling comes first so the entry commands below act on an active manager.
                sendCommand(client, endpoint, COMMAND_MANAGER_SET_ENABLED, ImmutableMap.of("enabled", true));
            }

            // Convert the list of Meetings into a list of JSON data suitable for passing to the scheduling manager API
            Set<String> newEntryIds = new HashSet<>();
            // The bookings factory builds the JSON agenda array; only the "id" of each item is
            // collected here for the comparison with existing entries.
            ArrayNode agendaItems = bookingsFactory.createBookings(endpoint, dialStyle, meetings, null);
            for (JsonNode agendaItem : agendaItems) {
                newEntryIds.add(agendaItem.get("id").asText());
            }

            // Retrieve any existing calendar entries before Calendar Push
            // so they can be removed if present on the endpoint but not present in Storm
            Set<String> oldEntryIds = new HashSet<>();
            // The entries command returns a handle in the response-code field, which each get-next
            // call passes back to read the following page.
            int getEntriesHandle = sendCommand(client, endpoint, COMMAND_MANAGER_GET_ENTRIES, null).get(RESPONSE_CODE).intValue();
            while (true) {
                // Each iteration fetches one page of existing entries; the loop ends only when the
                // endpoint returns a non-zero response code.
                JsonNode getNextResponse = sendCommand(client, endpoint, COMMAND_MANAGER_GET_NEXT, ImmutableMap.of("handle", getEntriesHandle));
                int responseCode = getNextResponse.get(RESPONSE_CODE).intValue();
                if (0 != responseCode) {
                    // no more entries to retrieve - break out of the loop now
                    break;
                }

                // Each page arrives as JSON text inside a string field and has to be parsed on its
                // own.
                String bufferJson = getNextResponse.get("buffer").textValue();
                try {
                    JsonNode buffer = objectMapper.readTree(bufferJson);
                    for (JsonNode existingEntry : (ArrayNode) buffer) {
                        // path gives a missing node rather than null, and asText(null) then
                        // returns null, so entries without an id are skipped.
                        String existingId = existingEntry.path("id").asText(null);
                        if (null != existingId) {
                            oldEntryIds.add(existingId);
                        }
                    }
                } catch (IOException parseException) {
                    // A page that fails to parse is logged and skipped; its entries are not
                    // considered for deletion and paging continues.
                    LOGGER.warn("failed to parse existing manager entry IDs", parseException);

                }
            }

            // Find the IDs of the existing calendar entries that do not exist in Storm
            Set<String> entryIdsToDelete = Sets.difference(oldEntryIds, newEntryIds);

            // Remove the old booking entries
            LOGGER.info("calendarPush: deleting {} meetings that exist on the endpoint but not Storm", entryIdsToDelete.size());
            // The delete set holds IDs on the endpoint but not in the new bookings, e.g. old
            // {a,b,c} and new {b,c,d} gives {a}; it is sent as a JSON array string.
            if (!entryIdsToDelete.isEmpty()) {
                try {
                    String jsonArrayOfIds = objectMapper.writeValueAsString(entryIdsToDelete);
                    sendCommand(client, endpoint, COMMAND_MANAGER_DELETE_ENTRIES, ImmutableMap.of("jsonArrayOfIds", jsonArrayOfIds));
                } catch (JsonProcessingException serializationException) {
                    // A failure to serialize the delete list is only logged, so the push still
                    // goes on to save the new entries.
                    LOGGER.error("failed to serialize set of manager entry IDs to delete", serializationException);
                }
            }

            // Push the new booking entries
            LOGGER.info("calendarPush: pushing {} meetings that exist on Storm to the endpoint", newEntryIds.size());
            // The whole agenda array is saved, not just the collected IDs; with no bookings,
            // nothing is saved.
            if (!newEntryIds.isEmpty()) {
                try {
                    String jsonArrayOfEntries = objectMapper.writeValueAsString(agendaItems);
                    sendCommand(client, endpoint, COMMAND_MANAGER_SAVE_ENTRIES, ImmutableMap.of("jsonArrayOfEntries", jsonArrayOfEntries));
                } catch (JsonProcessingException e) {
                    LOGGER.error("agenda serialization failed (meetings = {})", meetings, e);
                    // Unlike the delete step, a serialization failure here aborts the push with an
                    // unchecked exception.
                    throw new RuntimeException("failed to serialize agenda items to push to endpoint", e);
                }
            }
        }

        // Reaching this point means every command succeeded, so the result is always true.
        return true;

    }

    /**
     * Sends a control/configuration command to an endpoint, and returns the response as a {@link JsonNode}.
     *
     * @param client a {@link Client} instance to use when sending commands to the endpoint
     * @param endpoint the {@link Endpoint} entity representing the Lifesize ICON device
     * @param command the command name to send
     * @param params the parameters for the command
     * @return a {@link JsonNode} representing the endpoint's response
     */

    private JsonNode sendCommand(Client client, Endpoint endpoint, String command, Object params) throws ExternalSystemException {
        // Builds the body as a map so "params" is always present, then posts it as JSON and reads
        // the reply as a tree.
        try {
            Map<String, Object> body = new HashMap<>();
            body.put(REQUEST_ENTITY_CALL, command);
            // A null params argument becomes an empty map, so commands without arguments still
            // send an empty params object.
            body.put(REQUEST_ENTITY_PARAMS, (null != params) ? params : Collections.emptyMap());
            // The target URL comes from the endpoint, with the command name appended as a path
            // segment.
            return endpointTargetFactory.forEndpoint(client, endpoint)
                    .path(command)
                    .request()
                    .post(Entity.json(body), JsonNode.class);
        } catch (ProcessingException | WebApplicationException e) {
            // Failures are converted here as well, so callers that also catch these exceptions
            // only see ones raised outside this method.
            throw transformHttpException(e, endpoint);
        }


    }

    @Override
    public ControlProtocol getControlProtocol() {
        // Identifies the control protocol this dispatcher handles.
        return ControlProtocol.LIFESIZE_HTTP_ICON;
    }

}
