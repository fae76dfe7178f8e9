package vc.bjn.catalyst.listenerservice.remote.calendar.exchange.pseudoews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.PolycomHdxStandIn;
import standin.RelayStandIn;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.listenerservice.config.ProfileContexts;

/**
 * The pseudo-EWS as a Polycom endpoint polls it: the default-profile context serves it over HTTPS on a free port,
 * meetings come from the Relay stand-in, and the client logs in with Apache HttpClient 4's NTCredentials.
 */
public class PseudoEwsHandlerTest {

    /**
     * Each request body is formatted into %s here. The t: and m: prefixes that FIND_ITEM and the
     * GetItem body use are declared here.
     */
    private static final String ENVELOPE = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
        + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\""
        + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\"><soap:Body>%s</soap:Body></soap:Envelope>";
    /**
     * The first %s is the mailbox user. The handler matches it against the login, so a device
     * asking for another endpoint's calendar gets 401. The window covers all of January 2030,
     * which holds every seeded meeting.
     */
    private static final String FIND_ITEM = "<m:FindItem Traversal=\"Shallow\"><m:ItemShape><t:BaseShape>Default</t:BaseShape>"
        + "<t:AdditionalProperties><t:ExtendedFieldURI DistinguishedPropertySetId=\"PublicStrings\" PropertyName=\"OnlineMeetingConfLink\""
        + " PropertyType=\"String\"/></t:AdditionalProperties></m:ItemShape><m:CalendarView StartDate=\"2030-01-01T00:00:00Z\""
        + " EndDate=\"2030-02-01T00:00:00Z\"/><m:ParentFolderIds><t:DistinguishedFolderId Id=\"calendar\"><t:Mailbox>"
        + "<t:EmailAddress>%s@127.0.0.1</t:EmailAddress></t:Mailbox></t:DistinguishedFolderId></m:ParentFolderIds></m:FindItem>";

    /**
     * This holds the credentials file and whatever else the profile context writes under its root.
     * It is deleted after the class.
     */
    @ClassRule
    public static final TemporaryFolder DIR = new TemporaryFolder();

    private static RelayStandIn relay;
    private static PolycomHdxStandIn hdx;
    private static AnnotationConfigApplicationContext context;
    private static CloseableHttpClient client;
    private static String uri;

    @BeforeClass
    public static void start() throws Exception {
        hdx = new PolycomHdxStandIn(freePort(), "admin", "pw1");
        // Port 0 lets the relay pick its own port. The relay-down test reopens it on that same
        // port, because the context keeps this apiUri.
        relay = seed(new RelayStandIn(0, "acme", "secret"));
        int port = freePort();
        context = ProfileContexts.start(DIR.getRoot(), "default", "api.uri", relay.apiUri(), "amqp.username", "acme",
            "amqp.password", new AesSecretKeyPasswordEncrypter().encrypt("secret", "acme".getBytes(StandardCharsets.UTF_8)),
            "listenerServiceId", "ls-1", "filename.credentials", DIR.getRoot() + "/daemoncore.json", "http.server.ports", "" + port);
        // The server is reached by IP address. The mailbox domain in FIND_ITEM uses the same
        // 127.0.0.1.
        uri = "https://127.0.0.1:" + port + "/EWS/Exchange.asmx";
        // The client accepts any certificate and any host name, because the pseudo-EWS serves
        // HTTPS on a bare IP address. It is shared by all tests. Each test separates devices only
        // through its HttpClientContext.
        client = HttpClients.custom().setSSLContext(new SSLContextBuilder().loadTrustMaterial((chain, type) -> true).build())
            .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build();
    }

    @AfterClass
    public static void stop() throws Exception {
        client.close();
        context.close();
        relay.close();
        hdx.close();
    }

    /** hdx1 (push on) has meetings 1a2b and 3c4d; hdx2 (push off, same device) has 3c4d and 5e6f. */
    private static RelayStandIn seed(RelayStandIn relay) {
        // This is a HashMap copy because the map is changed below for hdx2, and Map.of maps are
        // immutable. Map.of takes at most ten pairs and this uses all ten, so a new field needs a
        // different builder.
        Map<String, Object> endpoint = new HashMap<>(Map.of("id", "hdx1", "name", "Lobby", "username", "admin", "password", "pw1",
            "ipAddress", "127.0.0.1", "port", hdx.getPort(), "controlProtocol", "POLYCOM_HTTP_HDX", "calendarPushMode", "ENABLED",
            "dialStyle", "ds1", "addressStyle", "HOSTNAME"));
        relay.putEndpoint(endpoint);
        endpoint.putAll(Map.of("id", "hdx2", "calendarPushMode", "DISABLED"));
        return relay.putEndpoint(endpoint)
            .putDialStyle(Map.of("id", "ds1", "name", "SIP", "formatWithPasscode", "{meetingid}.{passcode}@{host}",
                "formatWithoutPasscode", "{meetingid}@{host}"))
            .putMeeting(meeting("1a2b", "Weekly sync", "2030-01-07T09:00:00Z", "2030-01-07T09:30:00Z", "hdx1"))
            .putMeeting(meeting("3c4d", "Board review", "2030-01-08T14:00:00Z", "2030-01-08T15:00:00Z", "hdx1", "hdx2"))
            .putMeeting(meeting("5e6f", "Not yours", "2030-01-09T14:00:00Z", "2030-01-09T15:00:00Z", "hdx2"));
    }

    /**
     * This is also at Map.of's ten-pair limit. meetingId is "111" followed by the instance id's
     * String.hashCode(), and the tests rebuild the expected value the same way.
     */
    private static Map<String, Object> meeting(String instanceId, String title, String start, String end, String... endpointIds) {
        return Map.of("instanceId", instanceId, "meetingId", "111" + instanceId.hashCode(), "passcode", "4444", "title", title,
            "organizer", "Ann", "startTime", start, "endTime", end, "meetingVisibility", "PUBLIC", "cluster", "PROD",
            "endpointIds", List.of(endpointIds));
    }

    @Test
    public void findItemListsTheEndpointsMeetings() throws Exception {
        // hdx1 is on 1a2b and 3c4d, so exactly two items come back. 5e6f belongs to hdx2 only.
        String answer = post(device("hdx1", "pw1"), "FindItem", String.format(FIND_ITEM, "hdx1"), 200);

        assertEquals(2, count(answer, "<t:CalendarItem>"));
        assertTrue(answer, answer.contains("<m:FindItemResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError"));
        assertTrue(answer.contains("<t:Subject>Weekly sync</t:Subject>"));
        // This is 3c4d, the second of hdx1's meetings, with its times passed through unchanged in
        // UTC.
        assertTrue(answer.contains("<t:Start>2030-01-08T14:00:00Z</t:Start><t:End>2030-01-08T15:00:00Z</t:End>"));
        // The link is dial style ds1 with a passcode, {meetingid}.{passcode}@{host}, prefixed with
        // "conf:".
        assertTrue(answer.contains("<t:Value>conf:111" + "1a2b".hashCode() + ".4444@meet.example</t:Value>"));
        assertFalse(answer.contains("Not yours"));
    }

    @Test
    public void getItemAnswersTheItemsOfFindItemInFull() throws Exception {
        HttpClientContext device = device("hdx1", "pw1");
        Matcher ids = Pattern.compile("<t:ItemId[^>]*/>").matcher(post(device, "FindItem", String.format(FIND_ITEM, "hdx1"), 200));
        // An id for 5e6f paired with hdx1 goes first. hdx1 is not on 5e6f, so the count below
        // stays 2 only if GetItem drops it.
        StringBuilder itemIds = new StringBuilder("<t:ItemId Id=\"meeting+5e6f/endpoint+hdx1\"/>");
        while (ids.find()) {
            itemIds.append(ids.group());
        }

        String answer = post(device, "GetItem", "<m:GetItem><m:ItemShape><t:BaseShape>AllProperties</t:BaseShape></m:ItemShape><m:ItemIds>"
            + itemIds + "</m:ItemIds></m:GetItem>", 200);

        assertEquals(2, count(answer, "<t:CalendarItem>"));
        assertTrue(answer, answer.contains("<t:Subject>Board review</t:Subject>"));
        // Weekly sync runs from 09:00 to 09:30, which gives PT30M.
        assertTrue(answer.contains("<t:Duration>PT30M</t:Duration>"));
        assertEquals(2, count(answer, "<t:ItemClass>IPM.Appointment</t:ItemClass>"));
        assertFalse(answer.contains("Not yours"));
    }

    @Test
    public void refusedLoginIsAnNtlmChallenge() throws Exception {
        String findItem = String.format(FIND_ITEM, "hdx1");
        // With no credentials, no Authorization is sent. The body must be empty and the challenge
        // must be NTLM, both checked in post().
        assertEquals("", post(device(null, null), "FindItem", findItem, 401));
        assertEquals("", post(device("hdx1", "wrong"), "FindItem", findItem, 401));
        // hdx2 logs in, but asks for hdx1's calendar
        assertEquals("", post(device("DOMAIN\\hdx2", "pw1"), "FindItem", findItem, 401));
    }

    @Test
    public void pushOffOrRelayDownGivesAnEmptyList() throws Exception {
        // This is the empty-view fragment shared by both cases below.
        String empty = "TotalItemsInView=\"0\"><t:Items/>";
        // The device calendar settings are cleared, so the next assertion shows the FindItem
        // itself wrote "off".
        hdx.calendar.clear();
        // hdx2 has push DISABLED. It gets an empty view rather than its two meetings, and its
        // device calendar is turned off.
        assertTrue(post(device("hdx2", "pw1"), "FindItem", String.format(FIND_ITEM, "hdx2"), 200).contains(empty));
        assertEquals("off", hdx.calendar.get("calendarenable"));

        // hdx1 first succeeds while the relay is up, so the empty list below comes only from the
        // relay being closed.
        post(device("hdx1", "pw1"), "FindItem", String.format(FIND_ITEM, "hdx1"), 200);
        int relayPort = URI.create(relay.apiUri()).getPort();
        relay.close();
        try {
            assertTrue(post(device("hdx1", "pw1"), "FindItem", String.format(FIND_ITEM, "hdx1"), 200).contains(empty));
        } finally {
            relay = seed(new RelayStandIn(relayPort, "acme", "secret"));
        }
    }

    /** @return a client context for one device: its NTLM login, which the client keeps with the connection it logged in on. */
    private static HttpClientContext device(String user, String password) {
        HttpClientContext device = HttpClientContext.create();
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        if (user != null) {
            // The workstation is "POLYCOM" and the domain is empty. With no user there are no
            // credentials at all, rather than an empty login.
            credentials.setCredentials(AuthScope.ANY, new NTCredentials(user, password, "POLYCOM", ""));
        }
        device.setCredentialsProvider(credentials);
        return device;
    }

    private static String post(HttpClientContext device, String action, String body, int status) throws Exception {
        HttpPost post = new HttpPost(uri);
        // The SOAPAction value is a quoted URI. The action name goes at the end of the messages
        // namespace.
        post.setHeader("SOAPAction", "\"http://schemas.microsoft.com/exchange/services/2006/messages/" + action + "\"");
        post.setEntity(new StringEntity(String.format(ENVELOPE, body), ContentType.TEXT_XML.withCharset(StandardCharsets.UTF_8)));
        HttpResponse response = client.execute(post, device);
        assertEquals(status, response.getStatusLine().getStatusCode());
        if (status == 401) {
            // A refusal must challenge with NTLM alone, so an NTLM client retries instead of
            // giving up.
            assertEquals("NTLM", response.getFirstHeader("WWW-Authenticate").getValue());
        }
        return EntityUtils.toString(response.getEntity());
    }

    private static int count(String text, String part) {
        // Pattern.quote makes '<' and other characters literal. The -1 limit keeps trailing empty
        // strings, so a part at the very end still counts. For example, "a<x>b<x>" splits into
        // ["a", "b", ""], which gives 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    private static int freePort() throws Exception {
        // Port 0 asks the OS for an unused port. The socket is closed before returning, so the
        // caller can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
