/* Stand-in for Relay, the cloud service's REST API (DESIGN.md "Relay REST API"), and its setup login approval. */
package standin;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

/**
 * Stands in for Relay, the cloud service's REST API (DESIGN.md "Relay REST API"), under http://127.0.0.1:PORT/api/.
 * One enterprise (name and password = amqp.username and the plain amqp.password); everything else is kept in memory:
 * what the Java API seeds (endpoints, meetings, dial styles, listener services, version, broker address) and what
 * clients send (listener services, the enterprise public key, tokens, uploaded logs, every request). Endpoint
 * passwords are stored plain and, once the enterprise has a public key, served RSA-encrypted with it as Relay does.
 * Extra path (what Relay's web page does at /#authorize/CLIENTID): GET /api/standin/authorize/CLIENTID approves a
 * setup login, answers the code and requests {@code codeReceiver}/CODE (http://127.0.0.1:49374/c0de/CODE).
 * Run: main(PORT [ENTERPRISE PASSWORD [SEED.json]]); the seed file has arrays endpoints, meetings, dialStyles, listenerServices
 * and the latest version ("version", default 1.0.0).
 */
public class RelayStandIn implements AutoCloseable {

    /** A request as received: method, path after /api/, raw query, Authorization header, body. */
    public static final class Received {
        public String method, path, query, authorization, body;
        @Override public String toString() { return method + " " + path + (query == null ? "" : "?" + query) + " " + authorization; }
    }

    public static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JodaModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS).disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final String enterprise, password;
    private final Map<String, JsonNode> endpoints = new ConcurrentHashMap<>(), meetings = new ConcurrentHashMap<>(),
            dialStyles = new ConcurrentHashMap<>(), listenerServices = new ConcurrentHashMap<>();
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>(), clientIds = new ConcurrentHashMap<>(),
            codes = new ConcurrentHashMap<>();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final List<Map.Entry<String, byte[]>> logs = Collections.synchronizedList(new ArrayList<>());
    private volatile String version = "1.0.0", publicKey, amqpHost = "127.0.0.1", codeReceiver = "http://127.0.0.1:49374/c0de/";
    private volatile int amqpPort = 5672, tokenLifetimeSeconds = 3600;

    public RelayStandIn(int port, String enterprise, String password) throws IOException {
        this.enterprise = enterprise;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "relay-standin"); t.setDaemon(true); return t; }));
        server.createContext("/api/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        RelayStandIn relay = new RelayStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "acme", args.length > 2 ? args[2] : "secret");
        if (args.length > 3) {
            JsonNode seed = MAPPER.readTree(new File(args[3]));
            seed.path("endpoints").forEach(relay::putEndpoint);
            seed.path("meetings").forEach(relay::putMeeting);
            seed.path("dialStyles").forEach(relay::putDialStyle);
            seed.path("listenerServices").forEach(n -> relay.listenerServices.put(n.path("id").asText(), n));
            relay.setVersion(seed.path("version").asText(relay.version));
        }
        System.out.println("Relay stand-in: api.uri=" + relay.apiUri());
    }

    public String apiUri() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/"; }
    public RelayStandIn putEndpoint(Object endpoint) { return put(endpoints, endpoint, "id"); }
    public RelayStandIn putMeeting(Object meeting) { return put(meetings, meeting, "instanceId"); }
    public RelayStandIn putDialStyle(Object dialStyle) { return put(dialStyles, dialStyle, "id"); }
    public RelayStandIn putListenerService(String id, String name) { return put(listenerServices, Map.of("id", id, "name", name), "id"); }
    public RelayStandIn setVersion(String version) { this.version = version; return this; }
    public RelayStandIn setMessagingConfig(String host, int port) { amqpHost = host; amqpPort = port; return this; }
    public RelayStandIn setTokenLifetimeSeconds(int seconds) { tokenLifetimeSeconds = seconds; return this; }
    public RelayStandIn setCodeReceiver(String uriPrefix) { codeReceiver = uriPrefix; return this; }
    public RelayStandIn setPublicKey(byte[] x509) { publicKey = Base64.getEncoder().encodeToString(x509); return this; }
    public String getPublicKey() { return publicKey; }
    public List<JsonNode> listenerServices() { return new ArrayList<>(listenerServices.values()); }
    public List<Received> received() { synchronized (received) { return new ArrayList<>(received); } }
    /** @return the uploaded log bundles: the email given and the bytes. */
    public List<Map.Entry<String, byte[]>> uploadedLogs() { synchronized (logs) { return new ArrayList<>(logs); } }

    /** Approves a setup login as Relay's page does: binds a new code to the client id and sends it to the code receiver. */
    public String approve(String clientId) {
        String code = random(5);
        codes.put(code, clientId);
        try {
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(codeReceiver + code)).build(), HttpResponse.BodyHandlers.discarding());
        } catch (IOException | InterruptedException e) {
            System.err.println("Relay stand-in: code receiver not reached: " + e);
        }
        return code;
    }

    @Override
    public void close() { server.stop(0); }

    private RelayStandIn put(Map<String, JsonNode> map, Object o, String key) {
        JsonNode node = MAPPER.valueToTree(o);
        map.put(node.path(key).asText(), node);
        return this;
    }

    private void handle(HttpExchange x) throws IOException {
        Received r = new Received();
        r.method = x.getRequestMethod();
        r.path = x.getRequestURI().getPath().substring(5).replaceAll("/+$", "");
        r.query = x.getRequestURI().getRawQuery();
        r.authorization = x.getRequestHeaders().getFirst("Authorization");
        byte[] body = x.getRequestBody().readAllBytes();
        r.body = r.path.startsWith("support/") ? null : new String(body, StandardCharsets.UTF_8);
        received.add(r);
        String[] p = r.path.split("/");
        String q = r.query == null ? "" : URLDecoder.decode(r.query, StandardCharsets.UTF_8);
        try {
            String route = r.method + " " + p[0] + (p.length > 1 ? "/" + (p[1].matches("version|self|oauth|logs|authorize") ? p[1] : "*") : "")
                    + (p.length > 2 && !p[1].equals("authorize") ? "/" + p[2] : "");
            switch (route) {
                case "GET listenerservices/version": send(x, 200, MAPPER.createObjectNode().put("version", version)); return;
                case "POST auth/oauth": send(x, 200, oauth(MAPPER.readTree(body), r.authorization)); return;
                case "GET auth/oauth/client_id":
                    String id = "L" + random(10);
                    clientIds.put(id.substring(1), id);
                    text(x, 200, id);
                    return;
                case "GET standin/authorize": case "POST standin/authorize": text(x, 200, approve(p[2])); return;
                case "POST support/logs":
                    logs.add(Map.entry(q.replaceFirst("^.*email=", "").replaceFirst("&.*$", ""), body));
                    send(x, 200, MAPPER.createObjectNode().put("id", logs.size()));
                    return;
                default:
            }
            if (!authorized(r.authorization)) { error(x, 401, "Unauthorized"); return; }
            switch (route) {
                case "GET enterprises/self": send(x, 200, enterprise()); return;
                case "PATCH enterprises/*":
                    if (!p[1].equals("1")) break;
                    JsonNode key = MAPPER.readTree(body).get("publicKey");
                    if (key != null) publicKey = key.asText();
                    send(x, 200, enterprise());
                    return;
                case "GET listenerservices": send(x, 200, MAPPER.valueToTree(listenerServices.values())); return;
                case "POST listenerservices":
                    ObjectNode ls = (ObjectNode) MAPPER.readTree(body);
                    if (!ls.hasNonNull("id")) ls.put("id", "ls-" + random(8).toLowerCase());
                    listenerServices.put(ls.get("id").asText(), ls);
                    send(x, 201, ls);
                    return;
                case "GET listenerservices/*/config":
                    if (!listenerServices.containsKey(p[1])) break;
                    ObjectNode cfg = MAPPER.createObjectNode();
                    cfg.putObject("amqp").put("hostname", amqpHost).put("port", amqpPort);
                    send(x, 200, cfg);
                    return;
                case "GET endpoints/*": if (endpoints.containsKey(p[1])) { send(x, 200, encryptPassword(endpoints.get(p[1]))); return; } break;
                case "GET dialstyles/*": if (dialStyles.containsKey(p[1])) { send(x, 200, dialStyles.get(p[1])); return; } break;
                case "GET meetings/*": if (meetings.containsKey(p[1])) { send(x, 200, meetings.get(p[1])); return; } break;
                case "GET meetings":
                    ArrayNode list = MAPPER.createArrayNode();
                    String endpointId = q.replaceFirst("^(.*&)?endpointId=", "").replaceFirst("&.*$", "");
                    meetings.values().stream().filter(m -> !q.contains("endpointId=") || m.path("endpointIds").toString().contains("\"" + endpointId + "\"")).forEach(list::add);
                    send(x, 200, list);
                    return;
                default:
            }
            error(x, 404, "Not found: " + r.path);
        } catch (IOException | RuntimeException e) {
            error(x, 400, "Bad request: " + e);
        }
    }

    private JsonNode oauth(JsonNode req, String authorization) {
        String subject;
        switch (req.path("grant_type").asText()) {
            case "password":
                subject = enterprise.equals(req.path("username").asText()) && password.equals(req.path("password").asText()) ? enterprise : null;
                break;
            case "client_credentials":
                subject = authorized(authorization) // Basic (CredentialsManagerImpl) or the setup user's Bearer (the wizard)
                        && listenerServices.containsKey(req.path("client_id").asText()) ? req.path("client_id").asText() : null;
                break;
            case "refresh_token": subject = refreshTokens.get(req.path("refresh_token").asText()); break;
            case "authorization_code":
                String clientId = codes.remove(req.path("code").asText());
                subject = clientId != null && clientId.equals(clientIds.get(req.path("client_id").asText())) ? enterprise : null;
                break;
            default: subject = null;
        }
        if (subject == null) throw new IllegalArgumentException("invalid_grant");
        String access = random(32), refresh = req.path("grant_type").asText().equals("refresh_token") ? req.path("refresh_token").asText() : random(32);
        accessTokens.put(access, System.currentTimeMillis() + tokenLifetimeSeconds * 1000L);
        refreshTokens.put(refresh, subject);
        return MAPPER.createObjectNode().put("access_token", access).put("refresh_token", refresh)
                .put("expires_in", tokenLifetimeSeconds).put("token_type", "bearer").put("scope", req.path("scope").asText(null));
    }

    private boolean authorized(String authorization) {
        if (authorization == null) return false;
        if (authorization.startsWith("Bearer ")) {
            Long expiry = accessTokens.get(authorization.substring(7));
            return expiry != null && expiry > System.currentTimeMillis();
        }
        return authorization.startsWith("Basic ") && (enterprise + ":" + password).equals(
                new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8));
    }

    private JsonNode enterprise() {
        return MAPPER.createObjectNode().put("id", "1").put("name", enterprise).put("publicKey", publicKey);
    }

    private JsonNode encryptPassword(JsonNode endpoint) throws IOException {
        if (publicKey == null || !endpoint.hasNonNull("password")) return endpoint;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            return ((ObjectNode) endpoint.deepCopy()).put("password", Base64.getEncoder().encodeToString(
                    cipher.doFinal(endpoint.get("password").asText().getBytes(StandardCharsets.UTF_8))));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static String random(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RANDOM.nextInt(32)));
        return sb.toString();
    }

    private static void text(HttpExchange x, int status, String text) throws IOException {
        reply(x, status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, JsonNode json) throws IOException {
        reply(x, status, "application/json", MAPPER.writeValueAsBytes(json));
    }

    private static void reply(HttpExchange x, int status, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    private static void error(HttpExchange x, int status, String message) throws IOException {
        send(x, status, MAPPER.createObjectNode().put("message", message));
    }
}
