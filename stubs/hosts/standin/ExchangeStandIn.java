/*
 * STAND-IN for a Microsoft Exchange server, which can't be had here: POX autodiscover (POST /autodiscover/autodiscover.xml)
 * and the EWS SOAP calls the Listener Service makes (POST /EWS/Exchange.asmx: FindItem on a mailbox's calendar in a
 * CalendarView window, GetFolder for the connection test). Users, mailboxes (with the users allowed to read them) and
 * calendar events live in memory. Every call needs a known user and password, by NTLM (v1 responses, checked with Apache
 * HttpClient's NTLM code) or Basic, as the Axis2/HttpClient transport sends them.
 * Start: java -cp <test classpath> standin.ExchangeStandIn <port> [state.json]
 * state.json: {"users": {"svc@corp.example": "Secret1"}, "mailboxes": {"room1@corp.example": {"readers": ["svc@corp.example"],
 *   "events": [{"subject": "Standup", "start": "2030-01-07T09:00:00Z", "end": "2030-01-07T09:30:00Z", "location": "Room 1",
 *   "organizer": "alice@corp.example"}]}}}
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExchangeStandIn {
    private static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";
    private static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> readers = new ConcurrentHashMap<>();
    private final Map<String, List<String[]>> events = new ConcurrentHashMap<>(); // subject, start, end, location, organizer, id
    private final Map<InetSocketAddress, byte[]> ntlmChallenges = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "exchange-standin");
        thread.setDaemon(true);
        return thread;
    });
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        ExchangeStandIn standIn = new ExchangeStandIn();
        JsonNode state = args.length > 1 ? new ObjectMapper().readTree(new File(args[1])) : new ObjectMapper().createObjectNode();
        state.path("users").fields().forEachRemaining(u -> standIn.addUser(u.getKey(), u.getValue().asText()));
        state.path("mailboxes").fields().forEachRemaining(mb -> {
            mb.getValue().path("readers").forEach(r -> standIn.grant(mb.getKey(), r.asText()));
            mb.getValue().path("events").forEach(e -> standIn.addEvent(mb.getKey(), e.path("subject").asText(),
                    e.path("start").asText(), e.path("end").asText(), e.path("location").asText(), e.path("organizer").asText()));
        });
        System.out.println("Exchange stand-in on http://127.0.0.1:" + standIn.start(Integer.parseInt(args[0])));
    }

    public ExchangeStandIn addUser(String name, String password) {
        passwords.put(name.toLowerCase(), password);
        return this;
    }

    /** Lets a user read a mailbox (creating the mailbox). */
    public ExchangeStandIn grant(String mailbox, String user) {
        readers.computeIfAbsent(mailbox.toLowerCase(), k -> ConcurrentHashMap.newKeySet()).add(user.toLowerCase());
        events.computeIfAbsent(mailbox.toLowerCase(), k -> new ArrayList<>());
        return this;
    }

    /** Adds a calendar item (ISO instants) to a mailbox (creating the mailbox). */
    public ExchangeStandIn addEvent(String mailbox, String subject, String start, String end, String location, String organizer) {
        List<String[]> list = events.computeIfAbsent(mailbox.toLowerCase(), k -> new ArrayList<>());
        readers.computeIfAbsent(mailbox.toLowerCase(), k -> ConcurrentHashMap.newKeySet());
        synchronized (list) {
            list.add(new String[] {subject, start, end, location, organizer, "AAMk" + mailbox.hashCode() + "-" + list.size()});
        }
        return this;
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/autodiscover/autodiscover.xml", ex -> handle(ex, true));
        server.createContext("/EWS/Exchange.asmx", ex -> handle(ex, false));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex, boolean autodiscover) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String user = authenticate(ex);
            if (user == null) {
                return;
            }
            Element request = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getDocumentElement();
            if (autodiscover) {
                String email = text(request, "*", "EMailAddress").toLowerCase();
                respond(ex, 200, "text/xml", "<Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/responseschema/2006\">"
                        + "<Response xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/outlook/responseschema/2006a\">"
                        + (passwords.containsKey(email) || events.containsKey(email)
                            ? "<User><AutoDiscoverSMTPAddress>" + esc(email) + "</AutoDiscoverSMTPAddress></User><Account><AccountType>email"
                              + "</AccountType><Action>settings</Action><Protocol><Type>EXCH</Type><EwsUrl>http://"
                              + ex.getRequestHeaders().getFirst("Host") + "/EWS/Exchange.asmx</EwsUrl></Protocol></Account>"
                            : "<Error><ErrorCode>500</ErrorCode><Message>The email address can't be found.</Message></Error>")
                        + "</Response></Autodiscover>");
                return;
            }
            Element op = (Element) request.getElementsByTagNameNS("*", "Body").item(0).getFirstChild();
            while (op != null && op.getNodeType() != Element.ELEMENT_NODE) {
                op = (Element) op.getNextSibling();
            }
            String name = op == null ? "" : op.getLocalName();
            if (!name.equals("FindItem") && !name.equals("GetFolder")) {
                respond(ex, 500, "text/xml", envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>ErrorInvalidRequest: "
                        + esc(name) + "</faultstring></s:Fault>"));
                return;
            }
            String mailbox = text(op, T, "EmailAddress");
            mailbox = mailbox.isEmpty() ? user : mailbox.toLowerCase();
            String error = mailbox.equals(user) ? null : !readers.containsKey(mailbox) ? "ErrorNonExistentMailbox"
                    : readers.get(mailbox).contains(user) ? null : "ErrorAccessDenied";
            StringBuilder out = new StringBuilder("<m:" + name + "Response xmlns:m=\"" + M + "\" xmlns:t=\"" + T + "\"><m:ResponseMessages><m:"
                    + name + "ResponseMessage ResponseClass=\"" + (error == null ? "Success" : "Error") + "\">");
            if (error != null) {
                out.append("<m:MessageText>").append(error).append(" for ").append(esc(mailbox)).append("</m:MessageText><m:ResponseCode>")
                        .append(error).append("</m:ResponseCode>");
            } else if (name.equals("GetFolder")) {
                out.append("<m:ResponseCode>NoError</m:ResponseCode><m:Folders><t:CalendarFolder><t:DisplayName>Calendar</t:DisplayName>"
                        + "<t:TotalCount>").append(events.getOrDefault(mailbox, List.of()).size()).append("</t:TotalCount></t:CalendarFolder></m:Folders>");
            } else {
                Element view = (Element) op.getElementsByTagNameNS(M, "CalendarView").item(0);
                Instant from = OffsetDateTime.parse(view.getAttribute("StartDate")).toInstant();
                Instant to = OffsetDateTime.parse(view.getAttribute("EndDate")).toInstant();
                StringBuilder items = new StringBuilder();
                int count = 0;
                for (String[] e : new ArrayList<>(events.getOrDefault(mailbox, List.of()))) {
                    if (Instant.parse(e[1]).isBefore(to) && Instant.parse(e[2]).isAfter(from)) {
                        count++;
                        items.append("<t:CalendarItem><t:ItemId Id=\"").append(e[5]).append("\" ChangeKey=\"DwAAAA\"/><t:Subject>").append(esc(e[0]))
                                .append("</t:Subject><t:Start>").append(e[1]).append("</t:Start><t:End>").append(e[2]).append("</t:End><t:Location>")
                                .append(esc(e[3])).append("</t:Location><t:Organizer><t:Mailbox><t:EmailAddress>").append(esc(e[4]))
                                .append("</t:EmailAddress></t:Mailbox></t:Organizer></t:CalendarItem>");
                    }
                }
                out.append("<m:ResponseCode>NoError</m:ResponseCode><m:RootFolder TotalItemsInView=\"").append(count)
                        .append("\" IncludesLastItemInRange=\"true\"><t:Items>").append(items).append("</t:Items></m:RootFolder>");
            }
            respond(ex, 200, "text/xml; charset=utf-8", envelope(out + "</m:" + name + "ResponseMessage></m:ResponseMessages></m:" + name + "Response>"));
        } catch (Exception e) {
            respond(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /** Returns the authenticated user, or answers 401 (an NTLM challenge, or the offered schemes) and returns null. */
    private String authenticate(HttpExchange ex) throws Exception {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        if (auth.startsWith("Basic ")) {
            String[] userPassword = new String(Base64.getDecoder().decode(auth.substring(6)), UTF_8).split(":", 2);
            String user = bare(userPassword[0]);
            if (userPassword.length == 2 && userPassword[1].equals(passwords.get(user))) {
                return user;
            }
        } else if (auth.startsWith("NTLM ")) {
            byte[] message = Base64.getDecoder().decode(auth.substring(5));
            if (message[8] == 1) {
                byte[] type2 = new byte[40];
                System.arraycopy("NTLMSSP\0".getBytes(UTF_8), 0, type2, 0, 8);
                type2[8] = 2;
                type2[16] = 40; // empty target name at offset 40
                type2[20] = 0x05; // flags: UNICODE | REQUEST_TARGET | NTLM | ALWAYS_SIGN (NTLMv1 responses)
                type2[21] = (byte) 0x82;
                byte[] challenge = new byte[8];
                RANDOM.nextBytes(challenge);
                System.arraycopy(challenge, 0, type2, 24, 8);
                ntlmChallenges.put(ex.getRemoteAddress(), type2);
                ex.getResponseHeaders().add("WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString(type2));
                respond(ex, 401, "text/plain", "");
                return null;
            }
            byte[] type2 = ntlmChallenges.remove(ex.getRemoteAddress());
            String user = bare(new String(field(message, 36), UTF_16LE));
            if (message[8] == 3 && type2 != null && passwords.containsKey(user)
                    && Arrays.equals(field(message, 20), expectedNtResponse(user, passwords.get(user), type2))) {
                return user;
            }
        }
        ex.getResponseHeaders().add("WWW-Authenticate", "NTLM");
        ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Exchange stand-in\"");
        respond(ex, 401, "text/plain", "");
        return null;
    }

    /** The NTLMv1 NT response that the user's password gives for this challenge (computed by HttpClient's NTLM engine). */
    private static byte[] expectedNtResponse(String user, String password, byte[] type2) throws Exception {
        NTLMScheme scheme = new NTLMScheme();
        NTCredentials credentials = new NTCredentials(user, password, "STANDIN", "STANDIN");
        BasicHttpRequest request = new BasicHttpRequest("POST", "/");
        scheme.processChallenge(new BasicHeader("WWW-Authenticate", "NTLM"));
        scheme.authenticate(credentials, request);
        scheme.processChallenge(new BasicHeader("WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString(type2)));
        return field(Base64.getDecoder().decode(scheme.authenticate(credentials, request).getValue().substring(5)), 20);
    }

    /** An NTLM security buffer (length, max length, offset) at the given position. */
    private static byte[] field(byte[] message, int at) {
        int length = (message[at] & 0xff) | (message[at + 1] & 0xff) << 8;
        int offset = (message[at + 4] & 0xff) | (message[at + 5] & 0xff) << 8;
        return Arrays.copyOfRange(message, offset, offset + length);
    }

    private static String bare(String user) {
        return user.substring(user.indexOf('\\') + 1).toLowerCase();
    }

    private static String text(Element parent, String ns, String name) {
        NodeList nodes = parent.getElementsByTagNameNS(ns, name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static String envelope(String body) {
        return "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void respond(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
