package vc.bjn.catalyst.data.message.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import vc.bjn.catalyst.common.enums.EventSource;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;

public class ErrorResultTest {

    @Test
    public void nestedExceptionSerialisesWithCauseMessagesAndWithoutSecrets() throws Exception {
        Endpoint endpoint = new Endpoint();
        endpoint.setId("ep-1");
        endpoint.setName("Board room");
        endpoint.setPassword("s3cret-password");
        endpoint.setIpAddress(InetAddress.getByName("127.0.0.1"));
        ListenerServiceException inner = new ListenerServiceException.ExternalSystemUnreachable(
                "SSH failed to connect", new IOException("Connection refused"), endpoint);
        ListenerServiceException outer = new ListenerServiceException.ExternalSystemResponseException(
                "Failed to push calendars", inner, endpoint, "ssh admin@127.0.0.1:22", null);

        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(new ErrorResult(outer, EventSource.EXTERNAL));
        JsonNode tree = mapper.readTree(json);

        assertEquals("Failed to push calendars; \nSSH failed to connect; \nConnection refused", tree.get("error").asText());
        assertEquals("EXTERNAL", tree.get("whoseFault").asText());
        JsonNode cause = tree.get("cause");
        assertEquals("ExternalSystemResponseException", cause.get("type").asText());
        assertEquals("ep-1", cause.get("endpointId").asText());
        assertEquals("127.0.0.1", cause.get("endpointAddress").asText());
        assertEquals(3, cause.get("causeMessages").size());
        assertFalse(cause.has("stackTrace"));
        assertFalse(cause.has("cause"));
        assertFalse(cause.has("endpoint"));
        assertFalse(json.contains("s3cret-password"));

        ErrorResult read = mapper.readValue(json, ErrorResult.class);
        assertEquals(tree.get("error").asText(), read.getError());
        assertTrue(read.getCause().getMessage().contains("Failed to push calendars"));
    }
}
