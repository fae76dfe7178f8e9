package vc.bjn.catalyst.listenerservice.service.systemproxycheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.listenerservice.config.Profiles;

/**
 * -DdetectProxy: the proxycheck bean reports the proxy Java picks for Relay, or none.
 */
public class SystemProxyCheckServiceTest {

    private AnnotationConfigApplicationContext context;

    @Before
    public void setUp() {
        context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles(Profiles.PROXYCHECK);
        context.register(SystemProxyCheckService.class);
        context.refresh();
    }

    @After
    public void tearDown() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        context.close();
    }

    @Test
    public void reportsTheJavaProxyForRelayAndNothingWithoutOne() {
        SystemProxyCheckService service = context.getBean(SystemProxyCheckService.class);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "3128");
        ProxyInfo proxyInfo = service.getSystemProxyInfo();
        assertEquals("http://127.0.0.1:3128", proxyInfo.getProxyUri());
        assertTrue(proxyInfo.isProxyRelay());

        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        assertNull(service.getSystemProxyInfo());
    }
}
