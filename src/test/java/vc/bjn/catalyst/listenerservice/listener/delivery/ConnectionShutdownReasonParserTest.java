package vc.bjn.catalyst.listenerservice.listener.delivery;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import vc.bjn.catalyst.common.enums.ConnectionForcedType;
import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;

public class ConnectionShutdownReasonParserTest {

    private final ConnectionShutdownReasonParser parser = new ConnectionShutdownReasonParser();

    @Test
    public void forcedActionsAndTheirExitCodes() {
        ConnectionShutdownReason shutdown = parser.parseDisconnectString("CONNECTION_FORCED - SHUTDOWN: retired by the admin");
        assertEquals(ConnectionForcedType.SHUTDOWN, shutdown.getAction());
        assertEquals("retired by the admin", shutdown.getMessage());
        assertEquals(0, shutdown.getAction().getExitCode());
        assertEquals(1, parser.parseDisconnectString("CONNECTION_FORCED - RESTART: new version").getAction().getExitCode());
        // anything else lets auto-recovery work: a broker shutdown, an unknown action, no text
        assertEquals(ConnectionForcedType.NONE,
                parser.parseDisconnectString("CONNECTION_FORCED - broker forced connection closure with reason 'shutdown'").getAction());
        assertEquals(ConnectionForcedType.NONE, parser.parseDisconnectString("CONNECTION_FORCED - UPGRADE: soon").getAction());
        assertEquals(ConnectionForcedType.NONE, parser.parseDisconnectString(null).getAction());
    }
}
