package vc.bjn.catalyst.listenerservice.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.RelayStandIn;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;

/**
 * --upload-logs: the email is read from stdin, the log and the masked config.properties are zipped and
 * posted to the Relay stand-in's support/logs.
 */
public class LogSenderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final PrintStream stdout = System.out;
    private final InputStream stdin = System.in;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private RelayStandIn relay;
    private File config;

    @Before
    public void setUp() throws Exception {
        relay = new RelayStandIn(0, "acme", "secret");
        config = folder.newFile("config.properties");
        // LogSender finds its config through the config.file system property; tearDown clears it.
        System.setProperty("config.file", config.getPath());
        Properties log4j = new Properties();
        log4j.setProperty("log4j.rootLogger", "INFO, file");
        // The appender class is the one used in production. It writes into the temporary folder,
        // so the zip carries it as logs/listenerservice.log.
        log4j.setProperty("log4j.appender.file", PermissionsAwareRollingFileAppender.class.getName());
        log4j.setProperty("log4j.appender.file.File", new File(folder.getRoot(), "listenerservice.log").getPath());
        log4j.setProperty("log4j.appender.file.layout", "org.apache.log4j.SimpleLayout");
        PropertyConfigurator.configure(log4j);
        // This is logged before the upload, so the zipped log must contain it.
        Logger.getRootLogger().info("something happened");
        // stdin supplies the email. The trailing newline ends the line that is read.
        System.setIn(new ByteArrayInputStream("me@example.com\n".getBytes(StandardCharsets.UTF_8)));
        // autoflush keeps everything printed visible in `printed` when the assertions run.
        System.setOut(new PrintStream(printed, true));
    }

    /**
     * Global streams, the property and the log4j setup are all restored so other tests see none of
     * this test's state.
     */
    @After
    public void tearDown() {
        System.setOut(stdout);
        System.setIn(stdin);
        System.clearProperty("config.file");
        LogManager.resetConfiguration();
        relay.close();
    }

    @Test
    public void uploadsTheLogAndTheMaskedConfigToRelay() throws Exception {
        // The password is encrypted with the username "acme" as key material. LogSender has to
        // decrypt it to send Basic acme:secret.
        String encrypted = new AesSecretKeyPasswordEncrypter().encrypt("secret", "acme".getBytes(StandardCharsets.UTF_8));
        // ISO-8859-1 is the encoding Properties files are read in. The spaces around '=' on
        // proxy.password check that the masking keeps the line's layout.
        Files.write(config.toPath(), ("api.uri=" + relay.apiUri() + "\nlistenerServiceId=L1\namqp.username=acme\n"
            + "amqp.password=" + encrypted + "\nproxy.password = plain\n").getBytes(StandardCharsets.ISO_8859_1));

        new LogSender().readEmailAndSendLogs();

        assertTrue(printed.toString(), printed.toString().contains("Logs uploaded"));
        assertEquals(1, relay.uploadedLogs().size());
        assertEquals("me@example.com", relay.uploadedLogs().get(0).getKey());
        assertEquals("Basic " + Base64.getEncoder().encodeToString("acme:secret".getBytes(StandardCharsets.UTF_8)),
            relay.received().get(0).authorization);
        Map<String, String> zip = unzip(relay.uploadedLogs().get(0).getValue());
        assertTrue(zip.get("logs/listenerservice.log").contains("something happened"));
        String maskedConfig = zip.get("config.properties");
        assertTrue(maskedConfig.contains("listenerServiceId=L1"));
        assertTrue(maskedConfig.contains("amqp.password=" + LogSender.MASK));
        assertTrue(maskedConfig.contains("proxy.password = " + LogSender.MASK));
        // Neither the encrypted value nor the plain password may reach the upload.
        assertFalse(maskedConfig.contains(encrypted) || maskedConfig.contains("plain"));
    }

    @Test
    public void saysSoWhenRelayIsUnreachable() throws Exception {
        int closedPort;
        // The port is closed again, so connecting to it is refused. The failure has to be reported
        // on stdout, not thrown.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Files.write(config.toPath(), ("api.uri=http://127.0.0.1:" + closedPort + "/api/\n").getBytes(StandardCharsets.ISO_8859_1));

        new LogSender().readEmailAndSendLogs();

        assertTrue(printed.toString(), printed.toString().contains("Log upload failed"));
    }

    private static Map<String, String> unzip(byte[] bytes) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // ISO-8859-1 maps every byte to one char, so any entry decodes without loss.
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1));
            }
        }
        return entries;
    }
}
