package vc.bjn.catalyst.listenerservice.service.systemproxycheck;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.listenerservice.config.Profiles;

/**
 * Finds the proxy that Java's system proxy selector picks for Relay ({@code api.uri}).
 * With {@code java.net.useSystemProxies=true} (set by ListenerServiceMain) that is the OS setting,
 * unless {@code -Dhttps.proxyHost}/{@code -Dhttp.proxyHost} are given.
 */
@Service
@Profile(Profiles.PROXYCHECK)
public class SystemProxyCheckService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemProxyCheckService.class);

    @Value("${api.uri:https://relay.service.example/api/}")
    private String apiRoot;

    /**
     * @return the HTTP proxy used to reach Relay, or null when Relay is reached directly.
     */
    public ProxyInfo getSystemProxyInfo() {
        URI relayUri = URI.create(apiRoot);
        for (Proxy proxy : ProxySelector.getDefault().select(relayUri)) {
            if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
                InetSocketAddress address = (InetSocketAddress) proxy.address();
                ProxyInfo proxyInfo = new ProxyInfo();
                proxyInfo.setProxyUri("http://" + address.getHostString() + ":" + address.getPort());
                proxyInfo.setProxyRelay(true);
                LOGGER.debug("System proxy for {} is {}", relayUri, proxyInfo.getProxyUri());
                return proxyInfo;
            }
        }
        LOGGER.debug("No system proxy for {}", relayUri);
        return null;
    }
}
