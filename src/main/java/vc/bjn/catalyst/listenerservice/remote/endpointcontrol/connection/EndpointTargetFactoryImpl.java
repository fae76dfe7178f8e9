/*
 * Builds JAX-RS web targets aimed at an endpoint's HTTP control interface and attaches the
 * authentication that each control protocol expects. forEndpoint chooses the port and scheme,
 * builds a host-only URI, gets a target from the inherited getTarget and passes it to
 * configureAuth. configureAuth decrypts the stored password and then registers a vendor filter,
 * adds a token query parameter or registers Jersey HTTP auth. An endpoint with neither a username
 * nor a password gets a target with no authentication.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import javax.inject.Provider;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.remote.http.ResponseContentEncodingFilter;
import vc.bjn.catalyst.listenerservice.remote.http.security.dispatcher.CiscoAuthenticationFilter;
import vc.bjn.catalyst.listenerservice.remote.http.security.dispatcher.LifesizeIconAuthenticationFilter;
import vc.bjn.catalyst.listenerservice.remote.http.security.dispatcher.PolycomHdxAfterLogInRedirectBackgrounder;
import vc.bjn.catalyst.listenerservice.remote.http.security.dispatcher.PolycomRealPresenceDebutAuthenticationFilter;
import vc.bjn.catalyst.listenerservice.remote.http.security.dispatcher.PolycomRealPresenceGroupAuthenticationFilter;
import vc.bjn.catalyst.listenerservice.remote.http.security.dispatcher.StarLeafAuthenticationFilter;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;
import vc.bjn.helios.remote.http.AbstractWebTargetFactory;

@Component
@Profile("default")
public class EndpointTargetFactoryImpl extends AbstractWebTargetFactory implements EndpointTargetFactory {

    @Autowired
    private PasswordDecryptionService decrypter;

    /**
     * The client provider qualified as "httpClient.dispatcher" is handed to the base factory,
     * which supplies the clients.
     */
    public EndpointTargetFactoryImpl(@Qualifier("httpClient.dispatcher") Provider<Client> clientProvider) {
        super(clientProvider);
    }

    @Override
    public WebTarget forEndpoint(Client client, Endpoint endpoint) {

        Integer port = endpoint.getPort();
        ControlProtocol controlProtocol =  endpoint.getControlProtocol();

        // With no port and no protocol the port is 80; with a protocol it is that protocol's
        // default control port.
        if (port == null) {
            if (controlProtocol == null){port = 80;}
            else {port = controlProtocol.getDefaultControlPort();}
        }

        try {
            String scheme = (port == 443 || port == 8443) ? "https" : "http";

            // The URI carries only scheme, host and port, with no path or query, so callers add
            // paths to the returned target.
            URI uri = new URI(scheme, null, endpoint.getIpAddress().getHostAddress(), port, null, null, null);
            WebTarget target = getTarget(client, uri);

            return configureAuth(endpoint, controlProtocol, target);
        } catch (URISyntaxException e) {
            // Checked failures are rethrown unchecked, so callers of forEndpoint see a
            // RuntimeException that wraps the cause.
            throw new RuntimeException(e);
        } catch (EncryptionException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public WebTarget configureAuth(Endpoint endpoint, ControlProtocol controlProtocol, WebTarget target) throws EncryptionException {
        String username =  endpoint.getUsername();
        // Authentication is added only when the username or the password has text; a null username
        // becomes "" so the filters and Jersey receive non-null credentials.
        if (StringUtils.hasText(username) || StringUtils.hasText(endpoint.getPassword())) {
            if (username == null){ username=""; }

            String decryptedPassword = decrypter.decryptPassword(endpoint);
            switch (controlProtocol == null ? ControlProtocol.SONY_HTTP_PCSXG80 : controlProtocol) { // no protocol: the plain HTTP login of the default branch
                // The SSH protocols register nothing, and the target is returned unchanged.
                case CISCO_IX_SSH_SOAP:
                case LIFESIZE_SSH: // these don't use HTTP
                    break;
                case LIFESIZE_HTTP_ICON:
                    target.register(new LifesizeIconAuthenticationFilter(username, decryptedPassword));
                    break;
                case POLYCOM_HTTP_REALPRESENCE:
                    target.register(new PolycomRealPresenceGroupAuthenticationFilter(username, decryptedPassword));
                    break;
                case POLYCOM_HTTP_REALPRESENCE_DEBUT:
                    target.register(new PolycomRealPresenceDebutAuthenticationFilter(username, decryptedPassword));
                    break;
                case TELY_HTTP:
                    // queryParam returns a new target, so the result must be reassigned, whereas
                    // register changes the existing target in place.
                    target = target.queryParam("token", decryptedPassword);

                    break;
                case STARLEAF_HTTP:
                    target.register(new StarLeafAuthenticationFilter(decryptedPassword));
                    break;

                default:
                    HttpAuthenticationFeature authenticationFeature;
                    // Basic auth sends credentials up front; universal auth answers the server's
                    // challenge with Basic or Digest.
                    if (username.isEmpty() || ControlProtocol.MESH.equals(controlProtocol)) { // MESH endpoints get BASIC auth only
                        authenticationFeature = HttpAuthenticationFeature.basic(username, decryptedPassword);
                    } else {
                        authenticationFeature = HttpAuthenticationFeature.universal(username, decryptedPassword);
                    }

                    target.register(authenticationFeature);
                    // TANDBERG adds a Cisco login filter on top of HTTP auth. POLYCOM_HTTP_HDX
                    // adds an ISO-8859-1 response encoding filter and a handler for the post-login
                    // redirect.
                    if(ControlProtocol.TANDBERG_HTTP.equals(controlProtocol)) {
                        target.register(new CiscoAuthenticationFilter(username, decryptedPassword));
                    } else {
                     if (ControlProtocol.POLYCOM_HTTP_HDX.equals(controlProtocol)) {
                         target.register(new ResponseContentEncodingFilter(StandardCharsets.ISO_8859_1)).register(new PolycomHdxAfterLogInRedirectBackgrounder());
                     }
                    }
                   break;
            }
        }
        return target;
    }

}
