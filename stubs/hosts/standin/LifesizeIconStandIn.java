/* Stand-in for a Lifesize Icon (control protocol LIFESIZE_HTTP_ICON): its JSON API. */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for a Lifesize Icon's JSON API. Login: POST /login {"username","password"} sets cookie "session" (401 when
 * wrong); then every command is POST /COMMAND {"call": COMMAND, "params": {..}} with that cookie, answered from memory:
 * the call (number dialled, protocol), the microphone mute, and the scheduling manager (enabled flag and agenda
 * entries by id, listed by Manager_getEntries/Manager_getNext two at a time).
 * Run: main(PORT USER PASSWORD); plain HTTP unless PORT is 443 or 8443.
 */
public class LifesizeIconStandIn extends DeviceStandIn {

    /** The number of the call in progress (null when none) and its protocol. */
    public String callNumber, callProtocol;
    public boolean muted;
    public boolean managerEnabled;
    /** The agenda entries by id. */
    public final Map<String, JsonNode> entries = new LinkedHashMap<>();

    private final Set<String> sessions = new HashSet<>();
    private final Map<Integer, List<JsonNode>> listings = new HashMap<>();

    public LifesizeIconStandIn(int port, String username, String password) throws IOException {
        super(port, username, password);
    }

    public static void main(String[] args) throws IOException {
        new LifesizeIconStandIn(Integer.parseInt(args[0]), args[1], args[2]);
    }

    @Override
    protected void handle(HttpExchange exchange, String path, String body) throws IOException {
        JsonNode request = body.isEmpty() ? MAPPER.createObjectNode() : MAPPER.readTree(body);
        if (path.equals("/login")) {
            if (username.equals(request.path("username").asText()) && password.equals(request.path("password").asText())) {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                sendJson(exchange, 200, Map.of("_rv", 0));
            } else {
                sendJson(exchange, 401, Map.of("_rv", -1, "error", "bad credentials"));
            }
            return;
        }
        if (!sessions.contains(cookie(exchange, "session"))) {
            sendJson(exchange, 401, Map.of("_rv", -1, "error", "not logged in"));
            return;
        }
        String command = path.substring(1);
        JsonNode params = request.path("params");
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("_rv", 0);
        switch (command) {
            case "Conf_getNumConnectedCalls":
                reply.put("total", callNumber == null ? 0 : 1);
                break;
            case "Conf_dialCall":
                callNumber = params.path("number").asText();
                callProtocol = params.path("protocol").asText();
                break;
            case "Conf_terminateConferenceCalls":
                callNumber = null;
                callProtocol = null;
                break;
            case "Audio_getMuteState":
                reply.put("state", muted ? "muted" : "unmuted");
                break;
            case "Audio_mute":
            case "Audio_unmute":
                muted = command.equals("Audio_mute");
                break;
            case "Manager_getManagerEnabled":
                reply.put("enabled", managerEnabled ? 1 : 0);
                break;
            case "Manager_setManagerEnabled":
                managerEnabled = params.path("enabled").asBoolean();
                break;
            case "Manager_getEntries":
                int handle = listings.size() + 1;
                listings.put(handle, new ArrayList<>(entries.values()));
                reply.put("_rv", handle);
                break;
            case "Manager_getNext":
                List<JsonNode> left = listings.getOrDefault(params.path("handle").asInt(), List.of());
                if (left.isEmpty()) {
                    reply.put("_rv", 1);
                } else {
                    ArrayNode batch = MAPPER.createArrayNode();
                    while (!left.isEmpty() && batch.size() < 2) {
                        batch.add(left.remove(0));
                    }
                    reply.put("buffer", MAPPER.writeValueAsString(batch));
                }
                break;
            case "Manager_deleteEntries":
                for (JsonNode id : MAPPER.readTree(params.path("jsonArrayOfIds").asText())) {
                    entries.remove(id.asText());
                }
                break;
            case "Manager_saveEntries":
                for (JsonNode entry : MAPPER.readTree(params.path("jsonArrayOfEntries").asText())) {
                    entries.put(entry.path("id").asText(), entry);
                }
                break;
            default:
                sendJson(exchange, 404, Map.of("_rv", -1, "error", "unknown command " + command));
                return;
        }
        sendJson(exchange, 200, reply);
    }
}
