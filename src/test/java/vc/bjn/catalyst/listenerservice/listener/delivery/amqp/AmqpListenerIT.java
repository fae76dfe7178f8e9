package vc.bjn.catalyst.listenerservice.listener.delivery.amqp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static vc.bjn.catalyst.listenerservice.listener.delivery.amqp.AmqpListenerTest.ctl;
import static vc.bjn.catalyst.listenerservice.listener.delivery.amqp.AmqpListenerTest.freePort;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.CommandSender;

/**
 * The packaged program ends when Relay closes its broker connection with a forced action: exit code 0 for
 * "SHUTDOWN: ...", 1 for "RESTART: ..." (real RabbitMQ on 127.0.0.1:5672, user acme/secret; Relay unreachable, so the
 * listener falls back to amqp.host/amqp.port and logs in with amqp.username/amqp.password).
 */
public class AmqpListenerIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void forcedShutdownEndsTheProgramWithTheActionsExitCode() throws Exception {
        assertEquals(0, runUntilClosedWith("SHUTDOWN: retired"));
        assertEquals(1, runUntilClosedWith("RESTART: new version"));
    }

    private int runUntilClosedWith(String reason) throws Exception {
        String id = "ls-it-" + UUID.randomUUID().toString().substring(0, 8);
        File dir = tmp.newFolder();
        Properties config = new Properties();
        config.setProperty("listenerServiceId", id);
        config.setProperty("amqp.username", "acme");
        config.setProperty("amqp.password", "secret");
        config.setProperty("amqp.host", "127.0.0.1");
        config.setProperty("amqp.port", "5672");
        config.setProperty("amqp.ssl", "false");
        config.setProperty("api.uri", "http://127.0.0.1:" + freePort() + "/api/");
        config.setProperty("http.server.ports", String.valueOf(freePort()));
        try (Writer writer = new FileWriter(new File(dir, "config.properties"))) {
            config.store(writer, null);
        }
        File buildDir = new File(AmqpListenerIT.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        Process program = new ProcessBuilder("java", "-jar", new File(buildDir, "listenerservice-jar-with-dependencies.jar").getPath())
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
        try (CommandSender sender = new CommandSender(5672, "acme", "secret")) {
            String answer = null;
            for (long end = System.currentTimeMillis() + 60000; answer == null && System.currentTimeMillis() < end; ) {
                String correlationId = sender.send(id + ".getCallState", "{\"endpoint\":{\"id\":\"m\",\"controlProtocol\":\"MESH\"}}");
                String reply = sender.reply(2000);
                answer = reply != null && reply.startsWith(correlationId) ? reply : null;
            }
            assertNotNull("the program answers", answer);
            String channel = ctl("list_consumers", "-q", "queue_name", "channel_pid").split("acme\\$" + id + "\\.#\t")[1].trim().split("\\s")[0];
            String connection = ctl("list_channels", "-q", "pid", "connection").split(channel + "\t")[1].trim().split("\\s")[0];
            ctl("close_connection", connection, reason);
            assertTrue("the program ends", program.waitFor(60, TimeUnit.SECONDS));
            return program.exitValue();
        } finally {
            program.destroyForcibly();
        }
    }
}
