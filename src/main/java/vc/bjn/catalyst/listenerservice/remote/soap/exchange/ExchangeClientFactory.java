/*
 * Supplies the Exchange web-services stub type to the generic SOAP client factory it extends.
 * instantiateStub builds an ExchangeServicesStub from the injected Axis2 configuration context and
 * the endpoint URI. shouldUseProxy reports a flag read from the proxy.exchange property.
 */
package vc.bjn.catalyst.listenerservice.remote.soap.exchange;

import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServicesStub;

import java.net.URI;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.remote.soap.SoapClientFactory;

/**
 * Component that creates Exchange-specific SOAP clients.
 */
@Component
@Profile({ "setup", "exchange-autodiscover", "default" })
public class ExchangeClientFactory extends SoapClientFactory<ExchangeServicesStub> {

    @Autowired
    private ConfigurationContext configurationContext;

    // Defaults to false when proxy.exchange is not set; the public setter below can change it
    // after injection.
    @Value("${proxy.exchange:false}")
    private boolean shouldProxyExchange;

    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeClientFactory.class);

    @Override
    protected ExchangeServicesStub instantiateStub(URI soapUri) throws AxisFault {
        // A null URI yields a null stub rather than an exception, so whoever uses the result must
        // handle null.
        if (soapUri == null) {
            LOGGER.error("My SOAP URI is null. Not creating a stub from this and returning null!");
            return null;
        }

        LOGGER.trace("Creating instance of ExchangeServicesStub");
        return new ExchangeServicesStub(configurationContext, soapUri.toString());
    }

    @Override
    protected boolean shouldUseProxy() {
        return shouldProxyExchange;
    }

    public void setShouldProxyExchange(boolean shouldProxyExchange) {
        this.shouldProxyExchange = shouldProxyExchange;
    }
}
