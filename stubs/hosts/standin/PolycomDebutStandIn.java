/* Stand-in for a Polycom RealPresence Debut (POLYCOM_HTTP_REALPRESENCE_DEBUT): its REST API under /api/. */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for a Polycom RealPresence Debut's REST API under /api/. Login: POST /api/session {"user","password"} sets
 * cookie "session_id" (401 when wrong); then, with that cookie: POST calls/make_call {uri, display_name, rate, call_type},
 * DELETE calls/drop_call, GET calls/call_state {status}, GET/PUT calls/audio_mute {mute}/{enableMute}, and
 * GET/PUT settings, whose calendarSettings it keeps. Everything is kept in memory.
 * Run: main(PORT USER PASSWORD); plain HTTP unless PORT is 443 or 8443.
 */
public class PolycomDebutStandIn extends DeviceStandIn {

    /** The make_call request of the call in progress (null when none). */
    public JsonNode call;
    public boolean muted;
    /** The calendarSettings as last saved. */
    public final ObjectNode calendarSettings = MAPPER.createObjectNode();

    private final Set<String> sessions = new HashSet<>();

    public PolycomDebutStandIn(int port, String username, String password) throws IOException {
        super(port, username, password);
    }

    public static void main(String[] args) throws IOException {
        new PolycomDebutStandIn(Integer.parseInt(args[0]), args[1], args[2]);
    }

    @Override
    protected void handle(HttpExchange exchange, String path, String body) throws IOException {
        JsonNode request = body.isEmpty() ? MAPPER.createObjectNode() : MAPPER.readTree(body);
        String route = exchange.getRequestMethod() + " " + path.replaceFirst("^/api/+", "");
        if (route.equals("POST session")) {
            if (username.equals(request.path("user").asText()) && password.equals(request.path("password").asText())) {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                exchange.getResponseHeaders().add("Set-Cookie", "session_id=" + session + "; Path=/");
                sendJson(exchange, 200, Map.of("success", true));
            } else {
                sendJson(exchange, 401, Map.of("success", false, "reason", "bad credentials"));
            }
            return;
        }
        if (!sessions.contains(cookie(exchange, "session_id"))) {
            sendJson(exchange, 401, Map.of("success", false, "reason", "not logged in"));
            return;
        }
        switch (route) {
            case "POST calls/make_call":
                call = request;
                break;
            case "DELETE calls/drop_call":
                call = null;
                break;
            case "GET calls/call_state":
                sendJson(exchange, 200, Map.of("status", call == null ? "DISCONNECTED" : "CONNECTED", "uri", call == null ? "" : call.path("uri").asText()));
                return;
            case "GET calls/audio_mute":
                sendJson(exchange, 200, Map.of("mute", muted));
                return;
            case "PUT calls/audio_mute":
                muted = request.path("enableMute").asBoolean();
                break;
            case "GET settings":
                sendJson(exchange, 200, Map.of("calendarSettings", calendarSettings));
                return;
            case "PUT settings":
                if (request.path("calendarSettings").isObject()) {
                    calendarSettings.setAll((ObjectNode) request.get("calendarSettings"));
                }
                break;
            default:
                sendJson(exchange, 404, Map.of("success", false, "reason", "no such API " + route));
                return;
        }
        sendJson(exchange, 200, Map.of("success", true));
    }
}
