package vc.bjn.catalyst.listenerservice.remote.http.logging;

import java.nio.charset.StandardCharsets;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.http.HttpProbe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the raw bytes that the Grizzly HTTP server receives and sends, at TRACE level on the
 * {@code org.glassfish.grizzly.http.wire} logger. Attached to the server only when that logger is on.
 */
public class SLF4JGrizzlyWireProbe extends HttpProbe.Adapter {

    private static final Logger LOGGER = LoggerFactory.getLogger("org.glassfish.grizzly.http.wire");

    /**
     * @return whether the wire logger is at TRACE, which ApplicationConfig sets when {@code log.http=true}.
     */
    public static boolean isEnabled() {
        return LOGGER.isTraceEnabled();
    }

    @Override
    public void onDataReceivedEvent(Connection connection, Buffer buffer) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("{} << {}", connection.getPeerAddress(), buffer.toStringContent(StandardCharsets.ISO_8859_1));
        }
    }

    @Override
    public void onDataSentEvent(Connection connection, Buffer buffer) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("{} >> {}", connection.getPeerAddress(), buffer.toStringContent(StandardCharsets.ISO_8859_1));
        }
    }
}
