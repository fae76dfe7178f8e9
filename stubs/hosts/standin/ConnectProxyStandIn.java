package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for a customer's HTTP proxy: answers {@code CONNECT host:port} (Proxy-Authorization Basic USER:PASSWORD
 * required, else 407) by opening a tunnel to that address, and remembers each target it tunnelled to.
 * Run: main(PORT USER PASSWORD).
 */
public class ConnectProxyStandIn implements AutoCloseable {

    private final ServerSocket server;
    private final String expectedAuthorization;
    /** The host:port of each tunnel opened. */
    public final List<String> tunnels = Collections.synchronizedList(new ArrayList<>());

    public ConnectProxyStandIn(int port, String user, String password) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        expectedAuthorization = "basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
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
                    authorization = line.substring(line.indexOf(':') + 1).trim().toLowerCase();
                }
            }
            String[] requestLine = request[0].split(" ");
            OutputStream out = c.getOutputStream();
            if (!requestLine[0].equals("CONNECT") || !authorization.equals(expectedAuthorization.toLowerCase())) {
                out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\nContent-Length: 0\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            String[] target = requestLine[1].split(":");
            try (Socket upstream = new Socket(target[0], Integer.parseInt(target[1]))) {
                tunnels.add(requestLine[1]);
                System.out.println("Tunnel to " + requestLine[1]);
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                daemon(() -> pipe(upstream, c));
                pipe(c, upstream);
            }
        } catch (IOException e) {
            System.out.println("Tunnel closed: " + e);
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && !head.toString().endsWith("\r\n\r")) {
            head.append((char) b);
        }
        return head.toString();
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
