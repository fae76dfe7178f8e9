/*
 * Supplies Jersey client settings through the HttpClientConfigurer hook: the redirect locations in
 * UNWANTED_LOGIN_REDIRECTS go under a blacklist property key, and the connect and read timeouts
 * are both set from the same shared constant.
 */
package vc.bjn.catalyst.listenerservice.config;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.config.Timeouts;
import vc.bjn.catalyst.listenerservice.remote.http.security.dispatcher.PolycomHdxAfterLogInRedirectBackgrounder;
import vc.bjn.helios.spring.config.HttpClientConfigurer;

@Component
public class ListenerServiceHttpClientConfigurer implements HttpClientConfigurer {
    @Override
    public void configureClient(ClientConfig config) {
        config.property("jersey.config.apache.client.blacklistRedirectLocations",
            PolycomHdxAfterLogInRedirectBackgrounder.UNWANTED_LOGIN_REDIRECTS);
        // Jersey reads both timeouts as milliseconds; using one constant keeps connect and read
        // limits equal.
        config.property(ClientProperties.CONNECT_TIMEOUT, Timeouts.SLEEPER_CELL_HTTP_CLIENT);
        config.property(ClientProperties.READ_TIMEOUT, Timeouts.SLEEPER_CELL_HTTP_CLIENT);
    }
}
