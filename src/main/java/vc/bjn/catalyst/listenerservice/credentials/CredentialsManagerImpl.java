/*
 * Keeps an OAuth access token for this service, caches it in memory and stores it encrypted in a
 * JSON file. At startup, init loads the file and then either refreshes the cached token or obtains
 * a new one. getJwt refreshes the token within a minute of expiry, using the refresh token first.
 * If that fails, it uses a client-credentials request authenticated with the enterprise name and
 * password. If both fail, the stale credentials are kept. The messaging and API credential getters
 * return token-based values when credentials are cached and password-based values otherwise.
 * Tokens are encrypted with the service id bytes, and the password is decrypted with the
 * enterprise name bytes.
 */
package vc.bjn.catalyst.listenerservice.credentials;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Provider;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.client.AutoClosableClient;
import org.glassfish.jersey.client.AutoClosableClientImpl;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.helios.security.web.auth.jwt.JwtAccessToken;
import vc.bjn.helios.security.web.auth.oauth.ClientCredentialsOauthRequest;
import vc.bjn.helios.security.web.auth.oauth.OauthResponse;
import vc.bjn.helios.security.web.auth.oauth.RefreshTokenOauthRequest;

/**
 * Credentials manager for controlling auth info and persisting auth to disk.
 * 
 */
@Service
@Profile({"default", "setup", "versioncheck"})
public class CredentialsManagerImpl implements CredentialsManager {

    // Each get() supplies a relay client. Every request wraps it in try-with-resources, so it is
    // closed when that request ends.
    @Autowired
    @Qualifier("httpClient.relay")
    private Provider<Client> webClient;

    @Autowired
    private ObjectMapper objectMapper;

    // Serves as the OAuth client id and as key input for token encryption. If it changes, stored
    // tokens fail to decrypt and decryptToken returns null.
    @Value("${listenerServiceId:}")
    private String listenerServiceId;

    // Used as the basic-auth user when fetching a token, as the fallback messaging and API
    // username, and as key input for decrypting the password.
    @Value("${amqp.username:}")
    private String enterpriseName;

    // May be stored encrypted or as plain text. When empty, establishCredentials does nothing.
    @Value("${amqp.password:}")
    private String password;

    @Value("${api.uri:https://bridge.acme.example/api/}")
    private URI apiBaseUri;

    @Value("${filename.credentials:" + DEFAULT_CREDENTIALS_FILENAME + "}")
    private String credentialsFilename;

    /**
     * Username that should own the written credentials file. Defaults to current user.
     */
    private final String runasUser = System.getProperty("runas.user", System.getProperty("user.name"));

    // Encrypts and decrypts tokens keyed by listenerServiceId, and decrypts the password keyed by
    // enterpriseName.
    private final AesSecretKeyPasswordEncrypter encrypter = new AesSecretKeyPasswordEncrypter();

    /** Cached credentials */
    private volatile DaemonCoreProperties persistedCredentials;

    private static final Logger LOGGER = LoggerFactory.getLogger(CredentialsManagerImpl.class);
    private static final String SCOPE = "listener_service";

    /** Default credentials filename */
    public static final String DEFAULT_CREDENTIALS_FILENAME = "daemoncore.json";

    /**
     * Initialize this instance.
     */
    @PostConstruct
    public void init() {
    	LOGGER.debug("Initializing CredentialsManagerImpl");
        // If either dependency is absent, nothing is loaded and hasJwt stays false.
        if (objectMapper != null && webClient != null) {
            readCredentialsFile();
            // If no file was read, this fetches new credentials rather than refreshing.
            refreshAccessTokenIfNeeded();
        }
    }

    private final synchronized void readCredentialsFile() {
        File credentialsFile = new File(credentialsFilename);
        // A missing or unreadable file leaves the cache unchanged. A parse failure clears the
        // cache, so init then fetches new credentials.
        if (credentialsFile.exists() && credentialsFile.canRead()) {
            LOGGER.debug("Reading credentials file.");
            try {
                persistedCredentials = objectMapper.readValue(credentialsFile, DaemonCoreProperties.class);
            } catch (IOException e) {
                LOGGER.error("Couldn't read credentials file.", e);
                persistedCredentials = null;
            }
        }
    }

    private final synchronized void writeCredentialsFile() throws IOException {
        LOGGER.debug("Writing credentials file.");
        // Writes to a sibling file with a millisecond suffix, then moves it atomically over the
        // real file, replacing the old one.
        File authFile = new File(credentialsFilename + "." + System.currentTimeMillis());
        Path newAuthPath;
        try {
            // Creates the file readable and writable by the owner only. Where POSIX permissions
            // are unsupported, it is created with default permissions.
            FileAttribute<Set<PosixFilePermission>> attribute = PosixFilePermissions
                    .asFileAttribute(PosixFilePermissions.fromString("rw-------"));
            newAuthPath = Files.createFile(authFile.toPath(), attribute);
        } catch (UnsupportedOperationException e) {
            newAuthPath = Files.createFile(authFile.toPath());
        }

        File newAuthFile = newAuthPath.toFile();

        try {
            UserPrincipal userPrincipal = newAuthPath.getFileSystem().getUserPrincipalLookupService()
                    .lookupPrincipalByName(runasUser);
            // Hands the file to runasUser. If that fails, it is logged and the write continues.
            Files.setOwner(newAuthPath, userPrincipal);
        } catch (IOException e) {
            LOGGER.info("Couldn't set owner of {} to user {} while saving credentials file, leaving file owner unchanged.",
                    newAuthFile.getAbsolutePath(), runasUser, e);
        }
        try {
            // Copies the group of the working directory onto the new file.
            GroupPrincipal group = Files.readAttributes(new File(".").toPath().toAbsolutePath(),
                    PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS).group();

            Files.getFileAttributeView(newAuthPath, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(group);
        } catch (UnsupportedOperationException e) {
            LOGGER.info("Couldn't set group ownership of {}", newAuthPath);
        }

        objectMapper.writeValue(newAuthFile, persistedCredentials);

        Files.move(newAuthPath, new File(credentialsFilename).toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }

    // Returns null for a null token and for a decryption failure, so getJwt can return a token
    // whose string is null.
    private String decryptToken(String token) {
        if (token == null)
            return null;
        try {
            return encrypter.decrypt(token, listenerServiceId.getBytes(StandardCharsets.UTF_8));
        } catch (EncryptionException e) {
            LOGGER.error("Token decryption error (id={}).", listenerServiceId, e);
            return null;
        }
    }

    private String decryptPassword(String password) throws EncryptionException {
        if (password == null)
            return null;

        // A plain-text password is accepted with a warning and returned unchanged.
        if (!encrypter.isEncryptedPassword(password)) {
            LOGGER.warn("Password is not stored in an encrypted format!");
            return password;
        }

        return encrypter.decrypt(password, enterpriseName.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public JwtAccessToken getJwt() {
        // Nothing is cached, so there is no token to return.
        if (persistedCredentials == null)
            return null;

        refreshAccessTokenIfNeeded();

        String accessToken = decryptToken(persistedCredentials.getAccessToken());
        JwtAccessToken token = new JwtAccessToken();
        token.setToken(accessToken);
        token.setExpirationTimeMillis(persistedCredentials.getExpirationTimeMillis());

        return token;
    }

    private synchronized void refreshAccessTokenIfNeeded() {
        if (persistedCredentials == null) {
            establishCredentials();
            return;
        }

        // The expiry is truncated to whole seconds and moved one minute earlier. For example, an
        // expiry of 10:00:30.750 counts as expired from 09:59:30.
        DateTime expirationDate = new DateTime(persistedCredentials.getExpirationTimeMillis(), DateTimeZone.UTC)
                .withMillisOfSecond(0).minusMinutes(1);

        if (expirationDate.isBeforeNow()) {
            refreshCredentials();
        }
    }

    private void establishCredentials() {
        // With no password configured, no token is fetched, and the getters keep returning the
        // enterprise name and password.
        if (StringUtils.isEmpty(password)) {
            return;
        }
        LOGGER.info("Fetching access token");
        try (AutoClosableClient client = new AutoClosableClientImpl(webClient.get())) {
            ClientCredentialsOauthRequest request = new ClientCredentialsOauthRequest();
            request.setClientId(listenerServiceId);
            request.setScope(SCOPE);

            // A client-credentials request authenticated by basic auth with the enterprise name
            // and decrypted password.
            OauthResponse response = client
                    .register(HttpAuthenticationFeature.basic(enterpriseName, decryptPassword(password)))
                    .target(apiBaseUri)
                    .path("/auth/oauth")
                    .request()
                    .post(Entity.json(request), OauthResponse.class);

            persistedCredentials = new DaemonCoreProperties();
            // The expiry is based on the local clock at receipt. For example, expiresIn 3600 gives
            // the current whole second plus one hour.
            persistedCredentials.setExpirationTimeMillis(new DateTime(DateTimeZone.UTC)
                    .withMillisOfSecond(0)
                    .plusSeconds(response.getExpiresIn().intValue())
                    .getMillis());
            // Both tokens are encrypted before they are cached and written to disk.
            persistedCredentials.setAccessToken(encrypter.encrypt(response.getAccessToken(), listenerServiceId.getBytes(StandardCharsets.UTF_8)));
            persistedCredentials.setRefreshToken(encrypter.encrypt(response.getRefreshToken(), listenerServiceId.getBytes(StandardCharsets.UTF_8)));
            writeCredentialsFile();

        } catch (EncryptionException | IOException | WebApplicationException | ProcessingException e) {
            LOGGER.error("Failed to fetch new authentication.", e);
            // The cache is cleared on any failure, so hasJwt returns false and the getters fall
            // back to password credentials.
            persistedCredentials = null;
        }
    }

    private void refreshCredentials() {
        LOGGER.debug("Refreshing credentials.");
        try (AutoClosableClient client = new AutoClosableClientImpl(webClient.get())) {
            RefreshTokenOauthRequest request = new RefreshTokenOauthRequest();
            // If decryption fails, the refresh request is sent with a null refresh token, and the
            // failure path below handles the result.
            request.setRefreshToken(decryptToken(persistedCredentials.getRefreshToken()));

            OauthResponse oauthResponse = client
                    .target(apiBaseUri)
                    .path("/auth/oauth")
                    .request()
                    .post(Entity.json(request), OauthResponse.class);

            // Only the expiry and the access token are replaced, and the existing refresh token is
            // kept.
            persistedCredentials.setExpirationTimeMillis(new DateTime(DateTimeZone.UTC)
                    .withMillisOfSecond(0)
                    .plusSeconds(oauthResponse.getExpiresIn().intValue())
                    .getMillis());
            persistedCredentials.setAccessToken(encrypter.encrypt(oauthResponse.getAccessToken(), listenerServiceId.getBytes(StandardCharsets.UTF_8)));
            writeCredentialsFile();
        } catch (IOException | EncryptionException | WebApplicationException | ProcessingException e) {
            LOGGER.error("Refresh failed!", e);
            // establishCredentials clears the cache when it fails. Restoring the old credentials
            // here keeps the old refresh token for the next attempt.
            DaemonCoreProperties stale = persistedCredentials;
            establishCredentials();
            if (persistedCredentials == null) {
                persistedCredentials = stale;
            }
        }
    }

    @Override
    public boolean hasJwt() {
        // Checks only that credentials are cached, not that they are still valid.
        return persistedCredentials != null;
    }

    @Override
    public String getMessagingUsername() {
        if (hasJwt()) {
            // For example, an id of "abc" gives "listener_service;abc".
            return SCOPE + ";" + listenerServiceId;
        } else {
            return enterpriseName;
        }
    }

    @Override
    public String getMessagingPassword() throws EncryptionException {
        if (hasJwt()) {
            // getJwt may first refresh the token, which runs under the instance lock and can make
            // network calls.
            return getJwt().getToken();
        } else {
            return decryptPassword(password);
        }
    }

    @Override
    public String getApiUsername() {
        if (hasJwt()) {
            // Returns null for both API username and password when token credentials are
            // available.
            return null;
        } else {
            return enterpriseName;
        }
    }

    @Override
    public String getApiPassword() throws EncryptionException {
        if (hasJwt()) {
            return null;
        } else {
            return decryptPassword(password);
        }
    }
}
