package vc.bjn.catalyst.listenerservice.listener.delivery;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ConnectionForcedType;
import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;

/**
 * Reads why the broker closed the connection. Relay closes it with the reply text
 * {@code CONNECTION_FORCED - <ACTION>: <message>} (what {@code rabbitmqctl close_connection <pid> "<ACTION>: <message>"}
 * sends), where ACTION names a {@link ConnectionForcedType}; any other text is {@link ConnectionForcedType#NONE}.
 */
@Component
@Profile("default")
public class ConnectionShutdownReasonParser {

    private static final Pattern FORCED = Pattern.compile("^(?:CONNECTION_FORCED - )?([A-Z_]+): ?(.*)$", Pattern.DOTALL);

    /**
     * @param replyText the reply text of the broker's connection.close, may be null
     * @return the action and message, never null
     */
    public ConnectionShutdownReason parseDisconnectString(String replyText) {
        ConnectionShutdownReason reason = new ConnectionShutdownReason();
        reason.setAction(ConnectionForcedType.NONE);
        reason.setMessage(replyText);
        Matcher matcher = FORCED.matcher(replyText == null ? "" : replyText);
        if (matcher.matches()) {
            for (ConnectionForcedType type : ConnectionForcedType.values()) {
                if (type.name().equals(matcher.group(1))) {
                    reason.setAction(type);
                    reason.setMessage(matcher.group(2));
                }
            }
        }
        return reason;
    }
}
