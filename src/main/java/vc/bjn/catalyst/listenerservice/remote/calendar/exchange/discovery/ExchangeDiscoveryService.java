package vc.bjn.catalyst.listenerservice.remote.calendar.exchange.discovery;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServicesStub;

import java.io.IOException;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.w3c.dom.NodeList;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExchangeDiscoveryException;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.remote.soap.exchange.ExchangeClientFactory;

/**
 * Finds a mailbox's EWS URL with Exchange (POX) autodiscover, and tests an account against an EWS URL.
 * Autodiscover asks https://&lt;mail domain&gt;/autodiscover/autodiscover.xml, then https://autodiscover.&lt;mail domain&gt;/...,
 * or only calendar.exchange.autodiscoverUri when that is set.
 */
@Service
@Profile({ "exchange-autodiscover", "setup" })
public class ExchangeDiscoveryService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeDiscoveryService.class);

    private static final String REQUEST = "<Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/outlook/requestschema/2006\">"
            + "<Request><EMailAddress>%s</EMailAddress><AcceptableResponseSchema>"
            + "http://schemas.microsoft.com/exchange/autodiscover/outlook/responseschema/2006a</AcceptableResponseSchema></Request></Autodiscover>";

    private static final int TIMEOUT_MS = 30000;

    @Autowired
    private ExchangeClientFactory exchangeClientFactory;

    @Value("${calendar.exchange.autodiscoverUri:}")
    private String autodiscoverUri;

    /**
     * @param username the mailbox's e-mail address (user@maildomain)
     * @return the EWS URL that autodiscover gives, with the account (password encrypted)
     */
    public ExchangeDiscoveryResult autodiscoverSoapUri(String username, String password, String domain)
            throws ExchangeDiscoveryException, EncryptionException {
        String mailDomain = username.substring(username.indexOf('@') + 1);
        // A configured URI replaces both defaults. Otherwise the mail domain itself is asked
        // first, then its autodiscover host.
        List<String> candidates = StringUtils.hasText(autodiscoverUri) ? Collections.singletonList(autodiscoverUri)
                : Arrays.asList("https://" + mailDomain + "/autodiscover/autodiscover.xml",
                        "https://autodiscover." + mailDomain + "/autodiscover/autodiscover.xml");

        // As the EWS stubs log in: NTLM (or Basic) when a domain is given, Basic otherwise.
        boolean ntlm = StringUtils.hasText(domain);
        CredentialsProvider credentials = new BasicCredentialsProvider();
        credentials.setCredentials(AuthScope.ANY, ntlm
                ? new NTCredentials(username, password, null, domain) : new UsernamePasswordCredentials(username, password));
        // Both the connect and socket timeouts are 30 s and apply to each candidate separately.
        RequestConfig timeouts = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS)
                .setTargetPreferredAuthSchemes(ntlm ? Arrays.asList(AuthSchemes.NTLM, AuthSchemes.BASIC)
                        : Collections.singletonList(AuthSchemes.BASIC)).build();
        // useSystemProperties makes the client honour the JVM's proxy and TLS system properties.
        try (CloseableHttpClient client = HttpClients.custom().useSystemProperties().setDefaultCredentialsProvider(credentials)
                .setDefaultRequestConfig(timeouts).build()) {
            for (String candidate : candidates) {
                HttpPost post = new HttpPost(candidate);
                post.setEntity(new StringEntity(String.format(REQUEST, username), ContentType.create("text/xml", UTF_8)));
                try (CloseableHttpResponse response = client.execute(post)) {
                    // Any status other than 200 moves on to the next candidate.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        LOGGER.info("Autodiscover at {} answered {}", candidate, response.getStatusLine());
                        continue;
                    }
                    // External DTDs are not fetched while the answer is parsed.
                    DocumentBuilderFactory parser = DocumentBuilderFactory.newDefaultNSInstance();
                    parser.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                    parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    // The "*" namespace matches EwsUrl under any response schema namespace.
                    // Elements come in document order.
                    NodeList ewsUrls = parser.newDocumentBuilder()
                            .parse(response.getEntity().getContent()).getElementsByTagNameNS("*", "EwsUrl");
                    if (ewsUrls.getLength() == 0) {
                        LOGGER.info("Autodiscover at {} gave no EWS URL for {}", candidate, username);
                        continue;
                    }
                    ExchangeDiscoveryResult result = new ExchangeDiscoveryResult();
                    result.setUsername(username);
                    result.setEncryptedPassword(new AesSecretKeyPasswordEncrypter().encrypt(password, username.getBytes(UTF_8)));
                    result.setDomain(domain);
                    // When the answer lists several EWS URLs, the first one wins.
                    result.setSoapUri(new URI(ewsUrls.item(0).getTextContent().trim()));
                    return result;
                } catch (EncryptionException e) {
                    throw e;
                } catch (Exception e) {
                    LOGGER.info("Autodiscover at {} failed: {}", candidate, e.toString());
                }
            }
        } catch (IOException e) {
            LOGGER.debug("Closing the autodiscover client", e);
        }
        // Reached when every candidate failed or gave no EwsUrl.
        throw new ExchangeDiscoveryException("Unable to autodiscover the Exchange server of " + username);
    }

    /**
     * Logs in to EWS at soapUri and reads the account's calendar folder.
     *
     * @param domain the NTLM domain, or null for Basic
     */
    public void testExchangeClient(String username, String password, String domain, URI soapUri) throws ExchangeDiscoveryException {
        try {
            // The whole test is one GetFolder on the calendar folder. Only the "Error" response
            // class fails it; "Success" and "Warning" pass.
            ExchangeServicesStub client = exchangeClientFactory.createClient(soapUri, username, password, domain);
            ExchangeServicesStub.GetFolder getFolder = new ExchangeServicesStub.GetFolder();
            getFolder.setDistinguishedFolderId("calendar");
            ExchangeServicesStub.GetFolderResponse response = client.getFolder(getFolder);
            if ("Error".equals(response.getResponseClass())) {
                throw new ExchangeDiscoveryException("Exchange at " + soapUri + " refused GetFolder: " + response.getResponseCode());
            }
            LOGGER.info("Exchange at {} accepted {}", soapUri, username);
        } catch (RemoteException e) {
            throw new ExchangeDiscoveryException("Exchange connection test failed for " + soapUri, e);
        }
    }
}
