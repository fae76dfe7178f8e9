package vc.bjn.catalyst.listenerservice.service.systemproxycheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.listenerservice.config.ProfileContexts;
import vc.bjn.catalyst.listenerservice.config.Profiles;

/**
 * -DdetectProxy: the program's proxycheck context reports the proxy Java picks for Relay, or none.
 */
public class SystemProxyCheckServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AnnotationConfigApplicationContext context;

    @Before
    public void setUp() throws Exception {
        // Only api.uri is configured. The proxy lookup is made for this Relay address.
        context = ProfileContexts.start(folder.getRoot(), Profiles.PROXYCHECK, "api.uri", "https://relay.example.com/api/");
    }

    @After
    public void tearDown() {
        // System properties are JVM-wide, so they are also cleared here in case an assertion fails
        // midway.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        context.close();
    }

    @Test
    public void reportsTheJavaProxyForRelayAndNothingWithoutOne() {
        SystemProxyCheckService service = context.getBean(SystemProxyCheckService.class);
        // The properties are set after the context starts, so the service must read them on each
        // call.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "3128");
        ProxyInfo proxyInfo = service.getSystemProxyInfo();
        assertEquals("http://127.0.0.1:3128", proxyInfo.getProxyUri());
        assertTrue(proxyInfo.isProxyRelay());

        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        // With no proxy set, the result is null rather than an empty ProxyInfo.
        assertNull(service.getSystemProxyInfo());
    }
}
