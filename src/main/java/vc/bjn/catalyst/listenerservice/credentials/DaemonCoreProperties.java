package vc.bjn.catalyst.listenerservice.credentials;

import lombok.Data;
import lombok.ToString;

/**
 * The OAuth tokens the Listener Service signs in to Relay with (file daemoncore.json). The tokens are stored encrypted,
 * with the listener service id as salt.
 */
@Data
public class DaemonCoreProperties {
    @ToString.Exclude
    private String accessToken;
    @ToString.Exclude
    private String refreshToken;
    private long expirationTimeMillis;
}
