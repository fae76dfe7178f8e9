package vc.bjn.catalyst.listenerservice.credentials;

import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.helios.security.web.auth.jwt.JwtAccessToken;

/**
 * The credentials the Listener Service uses towards Relay's REST API and messaging server: a JWT from daemoncore.json
 * when there is one, otherwise the user name and (encrypted) password from config.properties.
 */
public interface CredentialsManager {

    /** @return the current access token (refreshed when it is about to expire), or null */
    JwtAccessToken getJwt();

    boolean hasJwt();

    String getMessagingUsername();

    String getMessagingPassword() throws EncryptionException;

    String getApiUsername();

    String getApiPassword() throws EncryptionException;
}
