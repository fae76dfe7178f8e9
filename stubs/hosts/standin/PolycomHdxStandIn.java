/* Stand-in for a Polycom HDX (control protocol POLYCOM_HTTP_HDX): its web interface, with HTTP Basic login. */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for a Polycom HDX's web interface (HTTP Basic login on every request, 401 when wrong), answering from
 * memory: POST /a_manualdial.cgi (dialnumber, macconnectiontype), POST /a_apicommand.cgi apicommand "hangup all",
 * "mute near on|off|get" (XML reply, no charset declared, ISO-8859-1 like the device), GET /systemstatus.xml (INACALL),
 * GET /a_nearvideoi.htm (var muteMe), and POST /a_calendaring.htm, whose form fields it keeps as the calendar settings
 * and answers with a 302 back to the form.
 * Run: main(PORT USER PASSWORD); plain HTTP unless PORT is 443 or 8443.
 */
public class PolycomHdxStandIn extends DeviceStandIn {

    /** The number of the call in progress (null when none) and its protocol. */
    public String callNumber, callProtocol;
    public boolean muted;
    /** The calendaring form as last saved. */
    public final Map<String, String> calendar = new LinkedHashMap<>();

    public PolycomHdxStandIn(int port, String username, String password) throws IOException {
        super(port, username, password);
    }

    public static void main(String[] args) throws IOException {
        new PolycomHdxStandIn(Integer.parseInt(args[0]), args[1], args[2]);
    }

    @Override
    protected void handle(HttpExchange exchange, String path, String body) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"HDX\"");
            send(exchange, 401, "text/html", "<html>401 Unauthorized</html>");
            return;
        }
        Map<String, String> form = form(body);
        switch (exchange.getRequestMethod() + " " + path) {
            case "POST /a_manualdial.cgi":
                callNumber = form.get("dialnumber");
                callProtocol = form.getOrDefault("macconnectiontype", "auto");
                send(exchange, 200, "text/html", "<html>dialing</html>");
                return;
            case "POST /a_apicommand.cgi":
                String command = form.getOrDefault("apicommand", "");
                String result = command;
                boolean ok = true;
                if (command.equals("hangup all")) {
                    callNumber = null;
                    callProtocol = null;
                } else if (command.equals("mute near on") || command.equals("mute near off")) {
                    muted = command.endsWith("on");
                } else if (command.equals("mute near get")) {
                    result = muted ? "mute near on" : "mute near off";
                } else {
                    ok = false;
                    result = "error: command not found";
                }
                sendXml(exchange, "<apicommand><command status=\"" + (ok ? "success" : "failure") + "\">" + command
                        + "</command><result>" + result + "\n</result></apicommand>");
                return;
            case "GET /systemstatus.xml":
                sendXml(exchange, "<systemstatus><INACALL><STATE>" + (callNumber == null ? "off" : "on") + "</STATE></INACALL></systemstatus>");
                return;
            case "GET /a_nearvideoi.htm":
                send(exchange, 200, "text/html", "<script>var muteMe = \"" + (muted ? "on" : "off") + "\";</script>");
                return;
            case "POST /a_calendaring.htm":
                calendar.putAll(form);
                exchange.getResponseHeaders().set("Location", "/a_calendaring.htm");
                send(exchange, 302, "text/html", "");
                return;
            default:
                send(exchange, 404, "text/html", "<html>404 Not Found</html>");
        }
    }

    private static void sendXml(HttpExchange exchange, String xml) throws IOException {
        send(exchange, 200, "application/xml", "<?xml version=\"1.0\"?>" + xml, StandardCharsets.ISO_8859_1);
    }
}
