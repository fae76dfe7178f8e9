package vc.bjn.catalyst.listenerservice.remote.calendar.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

import standin.ExchangeStandIn;
import vc.bjn.catalyst.common.enums.DownloadStatus;
import vc.bjn.catalyst.common.enums.EventSource;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.CalendarDownloadResult;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.config.Axis2ClientConfig;
import vc.bjn.catalyst.listenerservice.remote.soap.exchange.ExchangeClientFactory;
import vc.bjn.catalyst.listenerservice.remote.soap.exchange.ExchangeClientPool;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

/**
 * Exchange calendar polling in the default profile (the Exchange beans of the listener and config.properties), against
 * the Exchange stand-in.
 */
public class ExchangeCalendarPollingServiceImplTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final ExchangeStandIn exchange = new ExchangeStandIn();
    private AnnotationConfigApplicationContext context;

    /** The listener's Exchange beans, with config.properties read as ApplicationConfig reads it (not a @Configuration,
     *  which ApplicationConfig's scan of vc.bjn.catalyst would find in every full context). */
    @Import({ Axis2ClientConfig.class, ExchangeClientFactory.class, ExchangeClientPool.class, PasswordDecryptionService.class,
            ExchangeCalendarDownloadService.class, ExchangeCalendarPollingServiceImpl.class })
    static class ExchangeBeans {
        // The configurer is static so Spring can create this BeanFactoryPostProcessor before the
        // enclosing class. That way placeholders in the imported beans get resolved.
        @Bean
        static PropertySourcesPlaceholderConfigurer properties() {
            return ApplicationConfig.propertySourcesPlaceholderConfigurer();
        }
    }

    private void startContext(String... keyValues) throws Exception {
        Properties properties = new Properties();
        // The arguments come as key, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.setProperty(keyValues[i], keyValues[i + 1]);
        }
        File config = new File(dir.getRoot(), "config.properties");
        try (Writer writer = new FileWriter(config)) {
            // store escapes characters such as ':' in the URI, so reading the file back gives the
            // same strings.
            properties.store(writer, null);
        }
        // The config path is needed only while refresh runs. It is cleared in finally so no other
        // test sees it, even when refresh fails.
        System.setProperty(ApplicationConfig.CONFIG_PROPERTY, config.getPath());
        try {
            context = new AnnotationConfigApplicationContext();
            // Only under the default profile are the mailbox beans defined.
            context.getEnvironment().setActiveProfiles("default");
            context.register(ExchangeBeans.class);
            context.refresh();
        } finally {
            System.clearProperty(ApplicationConfig.CONFIG_PROPERTY);
        }
    }

    @After
    public void stop() {
        if (context != null) {
            context.close();
        }
        exchange.stop();
    }

    private static Endpoint endpoint(String id, String email) {
        Endpoint endpoint = new Endpoint();
        endpoint.setId(id);
        endpoint.setName("Room " + id);
        endpoint.setEmail(email);
        return endpoint;
    }

    @Test
    public void pollGivesEachMailboxsEventsOrTheServersRefusal() throws Exception {
        DateTime now = DateTime.now();
        // Only room1 is granted to svc. The room2 event exists, but reading that mailbox is
        // refused. The event from 30 days back must be left out of room1's result.
        exchange.addUser("svc@corp.example", "Secret1").grant("room1@corp.example", "svc@corp.example")
                .addEvent("room1@corp.example", "Standup", now.plusHours(1).toString(), now.plusHours(2).toString(), "Room 1", "alice@corp.example")
                .addEvent("room1@corp.example", "Last month", now.minusDays(30).toString(), now.minusDays(30).plusHours(1).toString(), "", "")
                .addEvent("room2@corp.example", "Not ours", now.plusHours(1).toString(), now.plusHours(2).toString(), "", "");
        String soapUri = "http://127.0.0.1:" + exchange.start(0) + "/EWS/Exchange.asmx";
        // The password is encrypted with the username as key material, as config.properties stores
        // it.
        startContext("calendar.exchange.soapUri", soapUri, "calendar.exchange.username", "svc@corp.example",
                "calendar.exchange.password", new AesSecretKeyPasswordEncrypter().encrypt("Secret1", "svc@corp.example".getBytes(StandardCharsets.UTF_8)),
                "calendar.exchange.domain", "CORP");

        // Results are keyed by endpoint id, one per endpoint, failed ones included.
        Map<String, CalendarDownloadResult> results = context.getBean(ExchangeCalendarPollingService.class)
                .pollForUpdates(new ArrayList<>(Arrays.asList(endpoint("1", "room1@corp.example"), endpoint("2", "room2@corp.example"))));

        CalendarDownloadResult room1 = results.get("1");
        assertEquals(DownloadStatus.SUCCESS, room1.getStatus());
        assertEquals(1, room1.getEvents().size());
        assertEquals("Standup", room1.getEvents().get(0).getSubject());
        // Start times are compared in whole seconds, so milliseconds lost on the way through the
        // server don't fail the test.
        assertEquals(now.plusHours(1).getMillis() / 1000, room1.getEvents().get(0).getStart().getMillis() / 1000);
        assertEquals("alice@corp.example", room1.getEvents().get(0).getOrganizer());

        CalendarDownloadResult room2 = results.get("2");
        assertEquals(DownloadStatus.FAIL, room2.getStatus());
        // A refusal by the server counts as an EXTERNAL fault. The server's error code is two
        // causes down.
        assertEquals(EventSource.EXTERNAL, room2.getErrorResult().getWhoseFault());
        assertTrue(room2.getErrorResult().getCause().getCause().getMessage().contains("ErrorAccessDenied"));
    }

    @Test
    public void noSoapUriNoPool() throws Exception {
        // Without calendar.exchange.soapUri there must be no pool bean, even though a username is
        // set.
        startContext("calendar.exchange.username", "svc@corp.example");
        try {
            context.getBean(ExchangeClientPool.class);
            throw new AssertionError("pool without calendar.exchange.soapUri");
        } catch (NoSuchBeanDefinitionException expected) {
            // the listener won't subscribe to <e>$exchange.#
        }
    }
}
