package vc.bjn.catalyst.listenerservice.remote.soap;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.Stub;
import org.apache.axis2.kernel.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties.ProxyProperties;
import org.apache.axis2.transport.http.impl.httpclient4.HttpTransportPropertiesImpl.Authenticator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

/**
 * Creates Axis2 SOAP client stubs for the service at a given URI, one new stub per call (stubs are not thread safe),
 * sent through the configured HTTP proxy (proxy.uri, proxy.username, proxy.password) when {@link #shouldUseProxy()}.
 *
 * @param <T> the stub type
 */
public abstract class SoapClientFactory<T extends Stub> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SoapClientFactory.class);

    @Value("${proxy.uri:}")
    private URI proxyUri;

    @Value("${proxy.username:}")
    private String proxyUsername;

    @Value("${proxy.password:}")
    private String encryptedProxyPassword;

    @Autowired(required = false)
    private PasswordDecryptionService passwordDecryptionService;

    protected abstract T instantiateStub(URI soapUri) throws AxisFault;

    protected abstract boolean shouldUseProxy();

    /**
     * @return a new stub for the service at soapUri, or null when soapUri is null.
     */
    public T createClient(URI soapUri) throws AxisFault {
        T stub = instantiateStub(soapUri);
        if (stub != null && shouldUseProxy() && proxyUri != null && proxyUri.getHost() != null) {
            LOGGER.debug("SOAP calls to {} go through proxy {}", soapUri, proxyUri);
            ProxyProperties proxy = new ProxyProperties();
            proxy.setProxyName(proxyUri.getHost());
            proxy.setProxyPort(proxyUri.getPort());
            if (StringUtils.hasText(proxyUsername) && passwordDecryptionService != null) {
                proxy.setUserName(proxyUsername);
                proxy.setPassWord(passwordDecryptionService.decryptPassword(encryptedProxyPassword, proxyUsername));
            }
            stub._getServiceClient().getOptions().setProperty(HTTPConstants.PROXY, proxy);
        }
        return stub;
    }

    /**
     * @return a new stub for the service at soapUri that logs in as the user: NTLM (or Basic as DOMAIN\\user) when a
     *         domain is given, Basic otherwise.
     */
    public T createClient(URI soapUri, String username, String password, String domain) throws AxisFault {
        T stub = createClient(soapUri);
        if (stub != null) {
            Authenticator authenticator = new Authenticator();
            authenticator.setUsername(username);
            authenticator.setPassword(password);
            if (StringUtils.hasText(domain)) {
                authenticator.setDomain(domain);
                authenticator.setAuthSchemes(Arrays.asList(Authenticator.NTLM, Authenticator.BASIC));
            } else {
                authenticator.setAuthSchemes(Collections.singletonList(Authenticator.BASIC));
            }
            Options options = stub._getServiceClient().getOptions();
            options.setProperty(HTTPConstants.AUTHENTICATE, authenticator);
            // The request is sent again after the server's challenge, so it can't be streamed in chunks.
            options.setProperty(HTTPConstants.CHUNKED, Boolean.FALSE);
        }
        return stub;
    }
}
