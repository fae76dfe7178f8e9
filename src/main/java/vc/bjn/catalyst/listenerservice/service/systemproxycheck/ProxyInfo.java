package vc.bjn.catalyst.listenerservice.service.systemproxycheck;

import lombok.Data;
import lombok.ToString;

/**
 * An HTTP proxy, and which outgoing connections (Relay, Exchange, endpoints) go through it.
 */
@Data
public class ProxyInfo {
    private String proxyUri;
    private String proxyUsername;
    @ToString.Exclude
    private String proxyPassword;
    private boolean proxyRelay;
    private boolean proxyExchange;
    private boolean proxyDispatchers;
}
