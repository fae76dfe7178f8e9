/* Shared part of the HTTP device stand-ins (Lifesize Icon, Polycom HDX, Polycom Debut); not a stand-in itself. */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Shared tiny HTTP server of the HTTP device stand-ins (not a stand-in itself): listens on 127.0.0.1:PORT, plain HTTP,
 * or HTTPS with a fresh self-signed certificate (made with the JDK's keytool) when PORT is 443 or 8443, as the
 * dispatchers pick the scheme by port. Requests are handled one at a time, so subclasses keep plain fields as state.
 */
public abstract class DeviceStandIn implements AutoCloseable {

    public static final ObjectMapper MAPPER = new ObjectMapper();

    protected final String username;
    protected final String password;
    private final HttpServer server;

    protected DeviceStandIn(int port, String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (port == 443 || port == 8443) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", exchange -> {
            try {
                handle(exchange, exchange.getRequestURI().getPath(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** Answers one request (method and headers from the exchange, the path and body given). */
    protected abstract void handle(HttpExchange exchange, String path, String body) throws IOException;

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    protected static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body, StandardCharsets.UTF_8);
    }

    protected static void send(HttpExchange exchange, int status, String contentType, String body, Charset charset) throws IOException {
        byte[] bytes = body.getBytes(charset);
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    protected static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json", MAPPER.writeValueAsString(body));
    }

    /** @return the value of the named cookie, or null */
    protected static String cookie(HttpExchange exchange, String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        for (String header : headers == null ? List.<String>of() : headers) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    /** @return the fields of an application/x-www-form-urlencoded body */
    protected static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty()) {
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private static SSLContext selfSigned() throws IOException {
        try {
            File keystore = File.createTempFile("standin", ".p12");
            keystore.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin",
                    "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "365", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", "standin", "-keypass", "standin").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                store.load(in, "standin".toCharArray());
            }
            keystore.delete();
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, "standin".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
