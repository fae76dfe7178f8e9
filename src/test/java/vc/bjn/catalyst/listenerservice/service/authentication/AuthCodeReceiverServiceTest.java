package vc.bjn.catalyst.listenerservice.service.authentication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.listenerservice.config.HttpServerConfig;
import vc.bjn.catalyst.listenerservice.config.Profiles;
import vc.bjn.catalyst.listenerservice.service.userswitcher.JnaUserSwitcherService;

/**
 * -DwaitForCode: the codereceive beans serve /c0de/{code} with a GIF, and waitForCode prints the code.
 */
public class AuthCodeReceiverServiceTest {

    private int port;
    private AnnotationConfigApplicationContext context;

    @Before
    public void setUp() throws Exception {
        // A free port from the OS, released before the listener binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles(Profiles.CODE_RECEIVE);
        context.register(HttpServerConfig.class, AuthCodeHttpHandlerBean.class, AuthCodeReceiverService.class,
            JnaUserSwitcherService.class);
        // in place of HttpListenerConfig.setupHttpListenerSettings (a fixed port), the same listener on a free port
        HttpServerConfig.HttpListenerSettings settings = new HttpServerConfig.HttpListenerSettings();
        settings.setName("grizzly-code-receiver-test");
        settings.setHost("127.0.0.1");
        settings.setPort(port);
        // This bean supplies the listener settings, so the listener uses the free port.
        context.registerBean(HttpServerConfig.HttpListenerSettings.class, () -> settings);
        context.refresh();
    }

    @After
    public void tearDown() {
        context.close();
    }

    @Test
    public void waitForCodeAnswersTheGifAndPrintsTheCode() throws Exception {
        // A request with an empty code gets 400, and is sent before anyone waits for a code.
        assertEquals(400, get("/c0de/").getResponseCode());

        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // stdout is swapped to capture the printed code, with autoflush on. It is restored in
        // finally even if an assertion fails.
        System.setOut(new PrintStream(printed, true));
        try {
            AuthCodeReceiverService service = context.getBean(AuthCodeReceiverService.class);
            // waitForCode runs on another thread, since this thread must send the request it waits
            // for. Checked exceptions are wrapped so runAsync can carry them.
            CompletableFuture<Void> waiting = CompletableFuture.runAsync(() -> {
                try {
                    service.waitForCode();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            HttpURLConnection connection = get("/c0de/ABCDE");
            assertEquals(200, connection.getResponseCode());
            assertEquals("image/gif", connection.getContentType());
            try (InputStream in = connection.getInputStream()) {
                // The body must match this fixed GIF byte for byte.
                assertArrayEquals(Base64.getDecoder().decode("R0lGODlhAQABAAD/ACwAAAAAAQABAAACADs="), in.readAllBytes());
            }
            // The 10-second bound makes a lost code fail the test instead of hanging it.
            waiting.get(10, TimeUnit.SECONDS);
        } finally {
            System.setOut(stdout);
        }
        // startsWith allows trailing output, such as a line break.
        assertTrue(printed.toString().startsWith("ABCDE"));
    }

    private HttpURLConnection get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // A 10000 ms read timeout keeps a silent server from hanging the test.
        connection.setReadTimeout(10000);
        return connection;
    }
}
