package vc.bjn.catalyst.data.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import vc.bjn.catalyst.common.enums.ConnectionForcedType;

/**
 * Why the messaging server closed the connection, and what the Listener Service should do about it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConnectionShutdownReason {
    private ConnectionForcedType action;
    private String message;

    @Override
    public String toString() {
        return "ConnectionShutdownReason [action=" + action + ", message=" + message + "]";
    }
}
