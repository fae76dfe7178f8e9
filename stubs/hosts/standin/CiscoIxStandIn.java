/*
 * Stand-in for a Cisco TelePresence IX5000 (control protocol CISCO_IX_SSH_SOAP): its admin CLI over SSH (an interactive
 * shell whose prompt is "<username>:"; commands "call start <address>", "call end", "call state") and its SOAP
 * CalendarService (sendCalendarDisplay, POST /cgi-bin/tbcss/CalendarService, header Authentication with userName and
 * base64 passWord; https with a fresh self-signed certificate on port 9501, as the device, else plain http). Keeps the
 * call and the calendar in memory and answers from them.
 * Start: java -cp <test classpath> standin.CiscoIxStandIn <sshPort> <httpPort> <user> <password>
 * (the Listener Service always reaches the IX's SSH on port 22, so a try runs it with sshPort 22, as root).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CiscoIxStandIn {

    private static final String NS = "http://calendarservice.soap.cdm.ts.cisco.com";

    /** The address of the call; null when idle. */
    public volatile String call;
    /** The calendar last pushed: one map (element name -> text) per meeting. */
    public volatile List<Map<String, String>> calendar = new ArrayList<>();

    private SshServer sshd;
    private HttpServer http;

    public static void main(String[] args) throws Exception {
        new CiscoIxStandIn().start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
        System.out.println("Cisco IX stand-in: SSH on 127.0.0.1:" + args[0] + ", SOAP on port " + args[1]);
        Thread.currentThread().join();
    }

    public CiscoIxStandIn start(int sshPort, int httpPort, String user, String password) throws IOException {
        sshd = SshStandIns.server(sshPort, user, password);
        sshd.setShellFactory(channel -> new AbstractCommandSupport("shell", null) {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
                    write(getOutputStream(), "Cisco TelePresence IX stand-in\r\n" + user + ":");
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        write(getOutputStream(), (line.isBlank() ? "" : execute(line.trim()) + "\r\n") + user + ":");
                    }
                    onExit(0);
                } catch (IOException e) {
                    onExit(-1, e.toString());
                }
            }
        });
        sshd.start();
        http = httpPort == 9501 ? https(httpPort) : HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/cgi-bin/tbcss/CalendarService", exchange -> sendCalendarDisplay(exchange, user, password));
        http.start();
        return this;
    }

    public void stop() throws IOException {
        sshd.stop(true);
        http.stop(0);
    }

    synchronized String execute(String line) {
        if (line.startsWith("call start ")) {
            call = line.substring("call start ".length()).trim();
            return "Call 1: DIALING " + call;
        } else if (line.equals("call end")) {
            String ended = call;
            call = null;
            return ended == null ? "No active call" : "Call 1: DISCONNECTED " + ended;
        } else if (line.equals("call state")) {
            return call == null ? "Call state: IDLE" : "Call 1: ANSWERED " + call;
        }
        return "Unknown command: " + line;
    }

    private void sendCalendarDisplay(HttpExchange exchange, String user, String password) throws IOException {
        int code;
        String text;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            String passWord = text(request.getDocumentElement(), "passWord");
            if (!user.equals(text(request.getDocumentElement(), "userName"))
                    || !password.equals(new String(Base64.getDecoder().decode(passWord), StandardCharsets.UTF_8))) {
                code = 0;
                text = "Authentication failed";
            } else {
                List<Map<String, String>> meetings = new ArrayList<>();
                NodeList nodes = request.getElementsByTagNameNS(NS, "meeting");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Map<String, String> meeting = new LinkedHashMap<>();
                    for (Node child = nodes.item(i).getFirstChild(); child != null; child = child.getNextSibling()) {
                        if (child instanceof Element) {
                            meeting.put(child.getLocalName(), child.getTextContent());
                        }
                    }
                    if (!OffsetDateTime.parse(meeting.get("startTime")).isBefore(OffsetDateTime.parse(meeting.get("endTime")))) {
                        throw new IllegalArgumentException("meeting " + meeting.get("meetingId") + " ends before it starts");
                    }
                    meetings.add(meeting);
                }
                calendar = meetings;
                code = 1;
                text = "OK: " + meetings.size() + " meetings";
                System.out.println("Cisco IX stand-in calendar: " + meetings);
            }
        } catch (Exception e) {
            code = 2;
            text = "Invalid request: " + e.getMessage();
        }
        byte[] reply = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<cal:sendCalendarDisplayResponse xmlns:cal=\"" + NS + "\"><cal:parameters><cal:responseCode>" + code
                + "</cal:responseCode><cal:responseString>" + text.replace("&", "&amp;").replace("<", "&lt;")
                + "</cal:responseString></cal:parameters></cal:sendCalendarDisplayResponse></soapenv:Body></soapenv:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** An https server with a self-signed certificate made by the JDK's keytool. */
    private static HttpServer https(int port) throws IOException {
        File keystore = new File(Files.createTempDirectory("ix-standin").toFile(), "key.p12");
        char[] secret = "standin".toCharArray();
        try {
            if (new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                    "-keystore", keystore.getPath(), "-storepass", "standin").inheritIO().start().waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(KeyStore.getInstance(keystore, secret), secret);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            return server;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        } finally {
            keystore.delete();
            keystore.getParentFile().delete();
        }
    }

    private static String text(Element root, String localName) {
        NodeList nodes = root.getElementsByTagNameNS(NS, localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
