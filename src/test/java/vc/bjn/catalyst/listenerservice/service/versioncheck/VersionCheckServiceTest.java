package vc.bjn.catalyst.listenerservice.service.versioncheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.RelayStandIn;
import vc.bjn.catalyst.common.BuildVersion;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.listenerservice.config.ProfileContexts;

/**
 * The -DcheckVersion job through the versioncheck context, with no credentials configured.
 */
public class VersionCheckServiceTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void comparesOwnVersionWithRelaysAndFailsWhenRelayIsGone() throws Exception {
        // Port 0 lets the relay pick a free port, which apiUri reports.
        RelayStandIn relay = new RelayStandIn(0, "acme", "secret");
        try (AnnotationConfigApplicationContext context = ProfileContexts.start(dir.getRoot(), "versioncheck", "api.uri", relay.apiUri())) {
            VersionCheckService service = context.getBean(VersionCheckService.class);
            // Everything from the first hyphen is dropped, so "2.3.0-SNAPSHOT" becomes "2.3.0".
            String own = BuildVersion.get().getVersion().replaceFirst("-.*", "");

            relay.setVersion(own);
            // 0 when equal, -1 when Relay is newer, 1 when this build is newer.
            assertEquals(0, service.compareSelfToLatestVersion());
            relay.setVersion(own + ".1");
            assertEquals(-1, service.compareSelfToLatestVersion());
            relay.setVersion("0");
            assertEquals(1, service.compareSelfToLatestVersion());
            // 10 > 9 as numbers, though "10" < "9" as strings.
            assertEquals(1, VersionCheckService.compare("1.10.0", "1.9.3")); // numbers, not strings

            // With Relay gone, the check must fail with a VersionCheckException whose message
            // names Relay.
            relay.close();
            try {
                service.compareSelfToLatestVersion();
                throw new AssertionError("no exception");
            } catch (ListenerServiceException.VersionCheckException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Relay"));
            }
        } finally {
            // Also runs when an assertion fails, and the relay may already be closed here.
            relay.close();
        }
    }
}
