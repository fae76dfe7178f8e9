/*
 * Hands out EWS client stubs for one Exchange server from a lock-free queue. Borrowing takes an
 * idle stub or has the factory build one that logs in with the decrypted account password.
 * Returning puts the stub back, with no cap on how many stay idle. The nested condition decides
 * whether the pool becomes a bean at all, by checking the environment and the active configuration
 * file.
 */
package vc.bjn.catalyst.listenerservice.remote.soap.exchange;

import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServicesStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.axis2.AxisFault;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Profile;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

/**
 * Reusable EWS clients for the configured Exchange server (calendar.exchange.soapUri), logged in with the configured
 * account (calendar.exchange.username, .password (encrypted, salt = username), .domain). A bean only when
 * calendar.exchange.soapUri is set; its presence turns Exchange calendar polling on.
 */
@Component
@Profile("default")
@Conditional(ExchangeClientPool.SoapUriConfigured.class)
public class ExchangeClientPool {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeClientPool.class);

    static final String SOAP_URI = "calendar.exchange.soapUri";

    /**
     * Concurrent borrowers each get a different stub as long as each stub is returned once. The
     * queue grows to the largest number of stubs out at the same time.
     */
    private final Queue<ExchangeServicesStub> idleClients = new ConcurrentLinkedQueue<>();

    @Autowired
    private ExchangeClientFactory exchangeClientFactory;

    @Autowired
    private PasswordDecryptionService passwordDecryptionService;

    /**
     * Unlike the other settings, this one has no default, so injection would fail without it. The
     * condition below keeps the bean from being created in that case.
     */
    @Value("${calendar.exchange.soapUri}")
    private URI soapUri;

    @Value("${calendar.exchange.username:}")
    private String username;

    @Value("${calendar.exchange.password:}")
    private String encryptedPassword;

    @Value("${calendar.exchange.domain:}")
    private String domain;

    /**
     * @return an idle client, or a new one.
     */
    public ExchangeServicesStub borrowObject() throws AxisFault {
        ExchangeServicesStub client = idleClients.poll();
        if (client == null) {
            LOGGER.debug("Creating an Exchange client for {} as {}", soapUri, username);
            // The password is decrypted only when a new client has to be built, not when an idle
            // one is reused. The username is passed as the second argument of the decryption.
            client = exchangeClientFactory.createClient(soapUri, username,
                    passwordDecryptionService.decryptPassword(encryptedPassword, username), domain);
        }
        return client;
    }

    public void returnObject(ExchangeServicesStub client) {
        // A null is ignored, so a caller whose borrow failed can return in a finally block without
        // checking.
        if (client != null) {
            idleClients.offer(client);
        }
    }

    public URI getSoapUri() {
        return soapUri;
    }

    /**
     * True when calendar.exchange.soapUri is set, as a -D property or in the configuration file.
     */
    public static class SoapUriConfigured implements Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            Properties properties = new Properties();
            File configFile = ApplicationConfig.getActiveConfigFile();
            // Runs before the bean exists, so it reads the file itself instead of relying on
            // injection. A missing file leaves the properties empty, and an unreadable one is
            // logged and treated the same way.
            if (configFile.isFile()) {
                try (InputStream in = new FileInputStream(configFile)) {
                    properties.load(in);
                } catch (IOException e) {
                    LOGGER.warn("Unable to read {}", configFile, e);
                }
            }
            // The environment value wins; the file only supplies the fallback. A value made only
            // of spaces counts as unset.
            return StringUtils.hasText(context.getEnvironment().getProperty(SOAP_URI, properties.getProperty(SOAP_URI, "")));
        }
    }
}
