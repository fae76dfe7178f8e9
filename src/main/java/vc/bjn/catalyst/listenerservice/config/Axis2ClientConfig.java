package vc.bjn.catalyst.listenerservice.config;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * The Axis2 client configuration (Axis2's default axis2.xml, no repository) that the SOAP stubs of ExchangeClientFactory use.
 */
@Configuration
@Profile({ Profiles.SETUP, Profiles.EXCHANGE_AUTODISCOVER, Profiles.DEFAULT })
public class Axis2ClientConfig {

    @Bean(destroyMethod = "terminate")
    public ConfigurationContext axis2ConfigurationContext() throws AxisFault {
        return ConfigurationContextFactory.createConfigurationContextFromFileSystem(null, null);
    }
}
