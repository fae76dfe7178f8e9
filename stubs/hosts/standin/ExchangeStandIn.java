/*
 * STAND-IN for a Microsoft Exchange server: POX autodiscover (POST /autodiscover/autodiscover.xml) and the EWS calls the
 * Listener Service makes (POST /EWS/Exchange.asmx: FindItem on a mailbox calendar's CalendarView, GetFolder), answered from
 * users, mailboxes (with the users who may read them) and events kept in memory. Every call needs a known user and its
 * password, by NTLM (v1 responses, computed with Apache HttpClient's NTLM engine) or Basic, as the client sends them.
 * Start: java -cp <test classpath> standin.ExchangeStandIn <port> [state.json], state.json like {"users": {"svc@corp.example":
 * "Secret1"}, "mailboxes": {"room1@corp.example": {"readers": ["svc@corp.example"], "events": [{"subject": "Standup",
 * "start": "2030-01-07T09:00:00Z", "end": "2030-01-07T09:30:00Z", "location": "Room 1", "organizer": "alice@corp.example"}]}}}
 */
package standin;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExchangeStandIn {
    record Event(String id, String subject, Instant start, Instant end, String location, String organizer) { }

    record Mailbox(Set<String> readers, List<Event> events) { }

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Mailbox> mailboxes = new ConcurrentHashMap<>();
    private final Map<InetSocketAddress, byte[]> ntlmChallenges = new ConcurrentHashMap<>();
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        ExchangeStandIn standIn = new ExchangeStandIn();
        JsonNode state = args.length > 1 ? new ObjectMapper().readTree(new File(args[1])) : new ObjectMapper().createObjectNode();
        state.path("users").fields().forEachRemaining(u -> standIn.addUser(u.getKey(), u.getValue().asText()));
        state.path("mailboxes").fields().forEachRemaining(m -> {
            standIn.mailbox(m.getKey());
            m.getValue().path("readers").forEach(r -> standIn.grant(m.getKey(), r.asText()));
            m.getValue().path("events").forEach(e -> standIn.addEvent(m.getKey(), e.path("subject").asText(), e.path("start").asText(),
                    e.path("end").asText(), e.path("location").asText(), e.path("organizer").asText()));
        });
        System.out.println("Exchange stand-in on http://127.0.0.1:" + standIn.start(Integer.parseInt(args[0])));
    }

    public ExchangeStandIn addUser(String name, String password) {
        passwords.put(name.toLowerCase(), password);
        return this;
    }

    private Mailbox mailbox(String email) {
        return mailboxes.computeIfAbsent(email.toLowerCase(), k -> new Mailbox(ConcurrentHashMap.newKeySet(), new CopyOnWriteArrayList<>()));
    }

    /** Lets a user read a mailbox. */
    public ExchangeStandIn grant(String mailbox, String user) {
        mailbox(mailbox).readers().add(user.toLowerCase());
        return this;
    }

    /** Adds a calendar item (ISO times) to a mailbox. */
    public ExchangeStandIn addEvent(String mailbox, String subject, String start, String end, String location, String organizer) {
        List<Event> events = mailbox(mailbox).events();
        events.add(new Event("AAMk" + Math.abs(mailbox.hashCode()) + "." + events.size(), subject,
                OffsetDateTime.parse(start).toInstant(), OffsetDateTime.parse(end).toInstant(), location, organizer));
        return this;
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "exchange-standin");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/autodiscover/autodiscover.xml", ex -> handle(ex, true));
        server.createContext("/EWS/Exchange.asmx", ex -> handle(ex, false));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange ex, boolean autodiscover) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String user = authenticate(ex);
            if (user == null) {
                return;
            }
            Element request = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
            if (autodiscover) {
                String email = text(request, "EMailAddress");
                // Only an EwsUrl, built from the request's Host header, is returned, where a real
                // autodiscover answer carries many more settings.
                respond(ex, 200, "<Autodiscover xmlns=\"%s/responseschema/2006\"><Response xmlns=\"%<s/outlook/responseschema/2006a\">%s</Response></Autodiscover>"
                        .formatted("http://schemas.microsoft.com/exchange/autodiscover", passwords.containsKey(email) || mailboxes.containsKey(email)
                        ? "<Account><Action>settings</Action><Protocol><Type>EXCH</Type><EwsUrl>http://%s/EWS/Exchange.asmx</EwsUrl></Protocol></Account>"
                                .formatted(ex.getRequestHeaders().getFirst("Host"))
                        : "<Error><ErrorCode>500</ErrorCode><Message>The email address can't be found.</Message></Error>"));
                return;
            }
            Node node = request.getElementsByTagNameNS("*", "Body").item(0).getFirstChild();
            while (node.getNodeType() != Node.ELEMENT_NODE) {
                node = node.getNextSibling();
            }
            String op = node.getLocalName();
            String mailbox = text(request, "EmailAddress").isEmpty() ? user : text(request, "EmailAddress");
            Mailbox box = mailboxes.get(mailbox);
            String error = mailbox.equals(user) ? null : box == null ? "ErrorNonExistentMailbox" : box.readers().contains(user) ? null : "ErrorAccessDenied";
            List<Event> events = box == null ? List.of() : box.events();
            String content;
            if (error != null) {
                content = "<m:MessageText>%s (%s)</m:MessageText><m:ResponseCode>%s</m:ResponseCode>".formatted(error.equals("ErrorAccessDenied")
                        ? "Access is denied. Check credentials and try again." : "The SMTP address has no mailbox associated with it.", esc(mailbox), error);
            } else if (op.equals("GetFolder")) {
                // The requested folder ids are ignored, so every GetFolder gets one Calendar
                // folder counting all the mailbox's events.
                content = ("<m:ResponseCode>NoError</m:ResponseCode><m:Folders><t:CalendarFolder><t:DisplayName>Calendar</t:DisplayName>"
                        + "<t:TotalCount>%d</t:TotalCount></t:CalendarFolder></m:Folders>").formatted(events.size());
            } else if (op.equals("FindItem")) {
                // MaxEntriesReturned and paging are ignored, and IncludesLastItemInRange is always
                // true. Items carry an ItemId without the ChangeKey a real EWS server returns, and
                // there is no recurrence, so each stored event is at most one item.
                Element view = (Element) request.getElementsByTagNameNS("*", "CalendarView").item(0);
                Instant from = OffsetDateTime.parse(view.getAttribute("StartDate")).toInstant();
                Instant to = OffsetDateTime.parse(view.getAttribute("EndDate")).toInstant();
                StringBuilder items = new StringBuilder();
                events.stream().filter(e -> e.start().isBefore(to) && e.end().isAfter(from)).forEach(e -> items.append(("<t:CalendarItem>"
                        + "<t:ItemId Id=\"%s\"/><t:Subject>%s</t:Subject><t:Start>%s</t:Start><t:End>%s</t:End><t:Location>%s</t:Location>"
                        + "<t:Organizer><t:Mailbox><t:EmailAddress>%s</t:EmailAddress></t:Mailbox></t:Organizer></t:CalendarItem>")
                        .formatted(e.id(), esc(e.subject()), e.start(), e.end(), esc(e.location()), esc(e.organizer()))));
                content = "<m:ResponseCode>NoError</m:ResponseCode><m:RootFolder IncludesLastItemInRange=\"true\"><t:Items>" + items + "</t:Items></m:RootFolder>";
            } else {
                // Any other EWS operation ends in an HTTP 500 SOAP fault through the catch below,
                // where a real server supports many more operations.
                throw new IllegalArgumentException("ErrorInvalidRequest: " + op);
            }
            respond(ex, 200, soap(("<m:%sResponse xmlns:m=\"%s/messages\" xmlns:t=\"%2$s/types\"><m:ResponseMessages><m:%1$sResponseMessage "
                    + "ResponseClass=\"%s\">%s</m:%1$sResponseMessage></m:ResponseMessages></m:%1$sResponse>")
                    .formatted(op, "http://schemas.microsoft.com/exchange/services/2006", error == null ? "Success" : "Error", content)));
        } catch (Exception e) {
            respond(ex, 500, soap("<s:Fault><faultcode>s:Client</faultcode><faultstring>" + esc(e.toString()) + "</faultstring></s:Fault>"));
        }
    }

    /** The authenticated user, or null after answering 401 (an NTLM challenge, or the schemes offered). */
    private String authenticate(HttpExchange ex) throws Exception {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        byte[] message = auth.contains(" ") ? Base64.getDecoder().decode(auth.substring(auth.indexOf(' ') + 1)) : new byte[0];
        if (auth.startsWith("Basic ")) {
            String[] userPassword = new String(message, UTF_8).split(":", 2);
            if (userPassword.length == 2 && userPassword[1].equals(passwords.get(bare(userPassword[0])))) {
                return bare(userPassword[0]);
            }
        } else if (auth.startsWith("NTLM ") && message.length > 8 && message[8] == 1) {
            // The challenge has no target info, so clients can only answer with NTLMv1, which is
            // all this check verifies; a real server also accepts NTLMv2. Challenges are keyed by
            // the client address rather than held per connection.
            byte[] type2 = new byte[40]; // no target name, no target info, flags UNICODE|REQUEST_TARGET|NTLM|ALWAYS_SIGN: NTLMv1
            System.arraycopy("NTLMSSP\0\2".getBytes(UTF_8), 0, type2, 0, 9);
            type2[16] = 40;
            type2[20] = 0x05;
            type2[21] = (byte) 0x82;
            System.arraycopy(new SecureRandom().generateSeed(8), 0, type2, 24, 8);
            ntlmChallenges.put(ex.getRemoteAddress(), type2);
            ex.getResponseHeaders().add("WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString(type2));
            ex.sendResponseHeaders(401, -1);
            return null;
        } else if (auth.startsWith("NTLM ") && message.length > 8 && message[8] == 3) {
            byte[] type2 = ntlmChallenges.remove(ex.getRemoteAddress());
            String user = bare(new String(field(message, 36), UTF_16LE));
            if (type2 != null && passwords.containsKey(user) && Arrays.equals(field(message, 20), ntResponse(passwords.get(user), type2))) {
                return user;
            }
        }
        ex.getResponseHeaders().add("WWW-Authenticate", "NTLM");
        ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Exchange stand-in\"");
        ex.sendResponseHeaders(401, -1);
        return null;
    }

    /** The NTLMv1 NT response the password gives to this challenge. */
    private static byte[] ntResponse(String password, byte[] type2) throws Exception {
        NTLMScheme scheme = new NTLMScheme();
        NTCredentials credentials = new NTCredentials("user", password, "STANDIN", "STANDIN");
        scheme.processChallenge(new BasicHeader("WWW-Authenticate", "NTLM"));
        scheme.authenticate(credentials, new BasicHttpRequest("POST", "/"));
        scheme.processChallenge(new BasicHeader("WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString(type2)));
        String type3 = scheme.authenticate(credentials, new BasicHttpRequest("POST", "/")).getValue().substring(5);
        return field(Base64.getDecoder().decode(type3), 20);
    }

    /** An NTLM security buffer (length, max length, offset). */
    private static byte[] field(byte[] message, int at) {
        int offset = (message[at + 4] & 0xff) | (message[at + 5] & 0xff) << 8;
        return Arrays.copyOfRange(message, offset, offset + ((message[at] & 0xff) | (message[at + 1] & 0xff) << 8));
    }

    private static String bare(String user) {
        return user.substring(user.indexOf('\\') + 1).toLowerCase();
    }

    private static String text(Element parent, String name) {
        Node node = parent.getElementsByTagNameNS("*", name).item(0);
        return node == null ? "" : node.getTextContent().trim().toLowerCase();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String soap(CharSequence body) {
        return "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static void respond(HttpExchange ex, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
