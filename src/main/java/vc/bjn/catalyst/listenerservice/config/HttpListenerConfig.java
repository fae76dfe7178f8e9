/*
 * Builds Spring beans that describe HTTP listeners, picked by the active profile. Under the
 * default profile, a comma-separated port list from http.server.ports, or 443,8443 when unset,
 * becomes one secure listener per port on all interfaces. Under the setup or codereceive profile,
 * one plain listener binds to loopback on a fixed port. The setter can replace the injected port
 * string.
 */
package vc.bjn.catalyst.listenerservice.config;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.util.StringUtils;

@Configuration
public class HttpListenerConfig {

    private static final String DEFAULT_PORTS = "443,8443";
    private static final int AUTH_CODE_RETURN_PORT = 49374;

    @Value("${http.server.ports:" + DEFAULT_PORTS + "}")
    private String defaultPorts;
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpListenerConfig.class);

    public void setDefaultPorts(String defaultPorts) {
        this.defaultPorts = defaultPorts;
    }

    /**
     * Configures default listening ports.
     * Port 8880 is skipped if it appears in the list.
     * @return List of http listener settings.
     */
    @Bean
    @Profile(Profiles.DEFAULT)
    public List<HttpServerConfig.HttpListenerSettings> defaultConfigurationsForPseudoEws() {
        List<HttpServerConfig.HttpListenerSettings> settings = new ArrayList<>();
        // Commas split the string and spaces are deleted, so "443, 8443" gives 443 and 8443; a
        // non-numeric or empty entry, such as from a trailing comma, makes parseInt throw and bean
        // creation fails.
        for (final String httpListeningPort : StringUtils.delimitedListToStringArray(defaultPorts, ",", " ")) {
            int port = Integer.parseInt(httpListeningPort);
            // Port 8880 is dropped even when listed, so "443,8880" yields a single listener on
            // 443.
            if (port == 8880) {
                continue;
            }
            HttpServerConfig.HttpListenerSettings config = new HttpServerConfig.HttpListenerSettings();
            config.setName("grizzly-pseudo-ews-" + httpListeningPort);
            config.setHost("0.0.0.0");
            config.setPort(port);
            config.setSecure(true);
            settings.add(config);
        }
        LOGGER.debug("Constructed a list of {} ports", settings.size());
        return settings;
    }

    @Bean
    @Profile({Profiles.SETUP, Profiles.CODE_RECEIVE})
    public HttpServerConfig.HttpListenerSettings setupHttpListenerSettings() {
        HttpServerConfig.HttpListenerSettings config = new HttpServerConfig.HttpListenerSettings();
        config.setName("grizzly-code-receiver-" + AUTH_CODE_RETURN_PORT);
        // Loopback with setSecure(false) gives a plain-HTTP listener reachable from the local
        // machine only.
        config.setHost("127.0.0.1");
        config.setPort(AUTH_CODE_RETURN_PORT);
        config.setSecure(false);
        return config;
    }

}
