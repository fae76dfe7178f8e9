/* Stand-in for a customer's HTTP proxy: CONNECT tunnels and plain GET forwarding, with a Basic proxy login. */
package standin;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for a customer's HTTP proxy (Proxy-Authorization Basic USER:PASSWORD required, else 407): answers
 * {@code CONNECT host:port} by opening a tunnel to that address, and forwards a plain {@code GET http://host:port/path}
 * (one request per connection) to that host; it remembers each host:port it connected to.
 * Run: main(PORT USER PASSWORD).
 */
public class ConnectProxyStandIn implements AutoCloseable {

    private final ServerSocket server;
    private final String expectedAuthorization;
    /** The host:port of each tunnel opened. */
    public final List<String> tunnels = Collections.synchronizedList(new ArrayList<>());

    public ConnectProxyStandIn(int port, String user, String password) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        expectedAuthorization = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    daemon(() -> tunnel(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public static void main(String[] args) throws Exception {
        ConnectProxyStandIn proxy = new ConnectProxyStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("CONNECT proxy on 127.0.0.1:" + proxy.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            String[] request = readHead(in).split("\r\n");
            String authorization = "";
            for (String line : request) {
                if (line.toLowerCase().startsWith("proxy-authorization:")) {
                    authorization = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            String[] requestLine = request[0].split(" ");
            OutputStream out = c.getOutputStream();
            if (!authorization.regionMatches(true, 0, "Basic ", 0, 6) || !authorization.substring(6).trim().equals(expectedAuthorization)) {
                // This answers 407 and then closes the socket, so the client must reconnect to
                // retry.
                out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\nContent-Length: 0\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            boolean connect = requestLine[0].equals("CONNECT");
            URI uri = URI.create(connect ? "tcp://" + requestLine[1] : requestLine[1]);
            // If the upstream connect fails, the client gets no 502 answer, only a closed
            // connection, unlike a typical HTTP proxy.
            try (Socket upstream = new Socket(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort())) {
                tunnels.add(uri.getHost() + ":" + upstream.getPort());
                System.out.println(requestLine[0] + " " + requestLine[1]);
                if (connect) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                } else {
                    // The forwarded head keeps the Proxy-Authorization line, which an HTTP proxy
                    // normally consumes instead of passing on. Only this first request is
                    // rewritten; any later request on the connection is piped as raw bytes.
                    String head = String.join("\r\n", request).replaceFirst(" [^ ]+", " " + uri.getRawPath()
                            + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())) + "\r\n\r\n";
                    upstream.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
                }
                daemon(() -> pipe(upstream, c));
                pipe(c, upstream);
            }
        } catch (IOException e) {
            System.out.println("Tunnel closed: " + e);
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            int b = in.read();
            if (b == -1) {
                throw new EOFException();
            }
            head.append((char) b);
        }
        return head.substring(0, head.length() - 4);
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "connect-proxy");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
