package vc.bjn.catalyst.data.entity;

import java.net.InetAddress;

import lombok.Data;
import lombok.ToString;
import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;

/**
 * A video endpoint (room system) this Listener Service controls, as Relay describes it.
 * The password is encrypted with the listener's RSA public key (or plain when no private key is configured).
 */
@Data
public class Endpoint {
    private String id;
    private String name;
    private String username;
    @ToString.Exclude
    private String password;
    private InetAddress ipAddress;
    /** null means the control protocol's default port */
    private Integer port;
    private ControlProtocol controlProtocol;
    private CalendarPushMode calendarPushMode;
    /** a {@link vc.bjn.catalyst.common.enums.BuiltInDialStyles} name or a Relay dial style id */
    private String dialStyle;
    private AddressStyle addressStyle;
    private SignalingProtocol signalingProtocol;
    /** the Exchange mailbox whose calendar is read for this endpoint */
    private String email;
}
