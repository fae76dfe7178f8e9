package vc.bjn.catalyst.listenerservice.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Provider;
import javax.ws.rs.client.Client;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.Environment;
import org.springframework.core.io.FileSystemResource;
import org.springframework.scheduling.annotation.EnableAsync;

import vc.bjn.catalyst.config.ObjectMapperConfigurer;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.credentials.CredentialsManager;
import vc.bjn.catalyst.listenerservice.wizard.model.ConfigurationInfo;
import vc.bjn.catalyst.storm.client.StormClient;
import vc.bjn.catalyst.storm.client.StormClientBuilder;
import vc.bjn.helios.security.web.auth.jwt.JwtAccessToken;

/**
 * Configuration for Listener Service components.
 */
@Configuration
@ComponentScan(value = {"vc.bjn.catalyst", "vc.bjn.helios.spring"})
@EnableAsync
public class ApplicationConfig implements EnvironmentAware {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationConfig.class);
    /**
     * System property that will override the default configuration filename.
     */
    public static final String CONFIG_PROPERTY = "config.file";

    /**
     * The default location of the configuration file. Absolute paths will
     * be used as-is, whereas relative paths can be in the same directory
     * as the installation or a replacement using the config.file system property.
     */
    public static final String CONFIG_FILENAME = "config.properties";

    @Value("${log.http:false}")
    private boolean enableHttpLogging;

    @Value("${api.uri:https://relay.service.example/api/}")
    protected String apiRoot;

    @Value("${amqp.username:}")
    protected String amqpUsername;
    private Environment environment;

    /**
     * @return The configuration file that was requested, else the default.
     */
    public static File getActiveConfigFile() {
        return new File(System.getProperty(CONFIG_PROPERTY) != null ? System.getProperty(CONFIG_PROPERTY) : CONFIG_FILENAME);
    }

    /**
     * Configure the Jackson mapper.
     *
     * @return The configured mapper.
     */
    @Bean
    public ObjectMapper objectMapper() {
        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JodaModule());
        ObjectMapperConfigurer.configureObjectMapper(objectMapper);

        return objectMapper;
    }

    /**
     * Replaces all properties in this application with ones provided
     * by the config file.
     *
     * @return The configuration placeholder configurer.
     */
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        PropertySourcesPlaceholderConfigurer configurer = new PropertySourcesPlaceholderConfigurer();
        configurer.setLocation(new FileSystemResource(getActiveConfigFile()));
        configurer.setIgnoreResourceNotFound(true);

        return configurer;
    }

    @PostConstruct
    public void setHttpLogLevels() {
        if (enableHttpLogging) {
            final List<String> httpLoggerNames = Arrays.asList(
                "org.apache.http.wire",
                "org.apache.axis2.transport.http",
                "org.apache.commons.httpclient",
                "httpclient",
                "org.apache.http.impl.execchain",
                "org.glassfish.grizzly.http.wire",
                "org.glassfish.grizzly.http.server.HttpHandler",
                "org.glassfish.tyrus.container.grizzly.client",
                "org.glassfish.grizzly.nio.transport",
                "vc.bjn.catalyst.listenerservice.listener.delivery.webstomp"
            );
            for (String httpLoggerName : httpLoggerNames) {
                org.apache.log4j.Logger.getLogger(httpLoggerName).setLevel(Level.TRACE);
            }
        }
    }

    /**
     * @return the configuration settings that are served to the frontend.
     */
    @Bean
    public ConfigurationInfo getWorkingConfiguration() {
        return new ConfigurationInfo();
    }

    /**
     * Storm client for use in the Listener Service.
     *
     * @return An instance of StormClient authenticated with either the stored JWT or
     * the configured username and password.
     * @throws EncryptionException if the stored password cannot be read or is required but missing.
     */
    @Bean
    @Profile({Profiles.DEFAULT, Profiles.VERSIONCHECK, Profiles.SETUP})
    public StormClient stormClient(@Qualifier("httpClient.relay") Provider<Client> httpClientProvider,
                                   final CredentialsManager credentialsManager) throws EncryptionException {
        StormClientBuilder builder = new StormClientBuilder()
            .apiRoot(apiRoot);

        if (credentialsManager.hasJwt()) {
            builder = builder.credentials(new Provider<JwtAccessToken>() {

                @Override
                public JwtAccessToken get() {
                    return credentialsManager.getJwt();
                }

            });
        } else {
            String password = null;
            try {
                password = credentialsManager.getApiPassword();
            } catch (EncryptionException e) {
                logPasswordErrorWhenPasswordRequired();
                throw e;
            }
            if (password == null && logPasswordErrorWhenPasswordRequired()) {
                throw new EncryptionException("Password error");
            }
            if (password!=null) {
                builder = builder.credentials(amqpUsername,
                    password);
            }
        }

        return builder
            .jaxRs2Client()
            .httpClient(httpClientProvider)
            .build();
    }

    protected boolean logPasswordErrorWhenPasswordRequired() {
        final List<String> activeProfiles = Arrays.asList(environment.getActiveProfiles());
        if (!activeProfiles.contains(Profiles.SETUP) && !activeProfiles.contains(Profiles.VERSIONCHECK)) {
            LOGGER.error("Error initializing Relay HTTP client due to improperly encrypted or missing amqp.password in config.properties.");
            LOGGER.error("Please re-enter the correct Relay username and password by re-running setup or editing config.properties.");
            return true;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see org.springframework.context.EnvironmentAware#setEnvironment(org.springframework.core.env.Environment)
     */
    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
}
