package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.ws.rs.NotAuthorizedException;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;

import org.glassfish.grizzly.Grizzly;
import org.glassfish.grizzly.attributes.Attribute;
import org.glassfish.grizzly.attributes.AttributeStorage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.config.Profiles;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user.UserDetails;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;
import vc.bjn.catalyst.storm.client.GeneratedStormClientException;
import vc.bjn.catalyst.storm.client.StormClient;

/**
 * The NTLM login of the pseudo Exchange Web Service (DESIGN.md "Pseudo-EWS login"). A Type 1 message is answered
 * with a Type 2 challenge; the Type 3 message is checked (NTLMv2, NTLM2 session or NTLM response) against the
 * endpoint's own password from Relay (while Relay can't be reached, the last one it gave), the user being the
 * endpoint id. NTLM logs in a connection, not a request, so the challenge and the user are kept on the Grizzly
 * connection. Messages are read and written with jcifs.
 */
@Component
@Profile(Profiles.DEFAULT)
public class NtlmAuthenticator {

    private static final Logger LOGGER = LoggerFactory.getLogger(NtlmAuthenticator.class);

    /** The scheme name, also the challenge that starts a login. */
    public static final String NTLM = "NTLM";
    private static final String TARGET = "LISTENER";
    private static final Attribute<UserDetails> USER =
        Grizzly.DEFAULT_ATTRIBUTE_BUILDER.createAttribute(NtlmAuthenticator.class.getName() + ".user");
    private static final Attribute<Type2Message> CHALLENGE =
        Grizzly.DEFAULT_ATTRIBUTE_BUILDER.createAttribute(NtlmAuthenticator.class.getName() + ".challenge");

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> lastPasswords = new ConcurrentHashMap<>();

    @Autowired
    private StormClient stormClient;

    @Autowired
    private PasswordDecryptionService passwordDecryptionService;

    /**
     * @param connection    the connection the request came on.
     * @param authorization its Authorization header, or null.
     * @return the user the connection logged in as, null if it has not.
     * @throws NotAuthorizedException with the Type 2 challenge for a Type 1 message, or with a new NTLM challenge when
     *                                the login failed.
     */
    public UserDetails authenticate(AttributeStorage connection, String authorization) throws NotAuthorizedException {
        if (authorization == null || !authorization.regionMatches(true, 0, NTLM + " ", 0, NTLM.length() + 1)) {
            return USER.get(connection);
        }
        USER.remove(connection);
        try {
            byte[] message = Base64.getDecoder().decode(authorization.substring(NTLM.length() + 1).trim());
            if (message.length > 8 && message[8] == 1) {
                Type2Message challenge = challenge(new Type1Message(message));
                CHALLENGE.set(connection, challenge);
                throw new NotAuthorizedException(NTLM + " " + Base64.getEncoder().encodeToString(challenge.toByteArray()));
            }
            Type2Message challenge = CHALLENGE.remove(connection);
            if (message.length > 8 && message[8] == 3 && challenge != null) {
                Type3Message response = new Type3Message(message);
                UserDetails user = new UserDetails(toEndpointId(response.getUser()));
                String password = fetchPassword(user.getUsername());
                if (password != null && verify(challenge, response, password)) {
                    LOGGER.debug("NTLM login of endpoint {}", user.getUsername());
                    USER.set(connection, user);
                    return user;
                }
                LOGGER.warn("NTLM login refused for {} (domain {}, workstation {})", response.getUser(), response.getDomain(),
                    response.getWorkstation());
            }
        } catch (IOException | IllegalArgumentException | GeneralSecurityException e) {
            LOGGER.warn("Unreadable NTLM message", e);
        }
        throw new NotAuthorizedException(NTLM);
    }

    /** @return the endpoint id in an NTLM user name: without {@code DOMAIN\} or {@code @realm}. */
    static String toEndpointId(String user) {
        String id = user.substring(user.lastIndexOf('\\') + 1);
        return id.contains("@") ? id.substring(0, id.indexOf('@')) : id;
    }

    /** @return the endpoint's password from Relay; while Relay can't be reached, the last one Relay gave. */
    private String fetchPassword(String endpointId) {
        try {
            String password = passwordDecryptionService.decryptPassword(stormClient.endpoints().get(endpointId));
            lastPasswords.put(endpointId, password);
            return password;
        } catch (GeneratedStormClientException e) {
            LOGGER.error("Unable to fetch endpoint {} from Relay for its NTLM login (status code {}, error message '{}')", endpointId,
                e.httpStatusCode, e.errorMessage, e);
            if (e.httpStatusCode == 0) {
                return lastPasswords.get(endpointId);
            }
        } catch (EncryptionException e) {
            LOGGER.error("Unable to decrypt the password of endpoint {} for its NTLM login", endpointId, e);
        }
        return null;
    }

    private Type2Message challenge(Type1Message negotiate) throws IOException {
        int flags = NtlmFlags.NTLMSSP_REQUEST_TARGET | NtlmFlags.NTLMSSP_NEGOTIATE_NTLM | NtlmFlags.NTLMSSP_TARGET_TYPE_DOMAIN
            | (negotiate.getFlag(NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE) ? NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE : NtlmFlags.NTLMSSP_NEGOTIATE_OEM)
            | (negotiate.getFlags() & NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2);
        byte[] serverChallenge = new byte[8];
        random.nextBytes(serverChallenge);
        Type2Message challenge = new Type2Message(flags, serverChallenge, TARGET);
        // AV pairs MsvAvNbDomainName and MsvAvNbComputerName, then MsvAvEOL
        ByteArrayOutputStream targetInformation = new ByteArrayOutputStream();
        for (int avId = 2; avId > 0; avId--) {
            byte[] name = TARGET.getBytes(StandardCharsets.UTF_16LE);
            targetInformation.write(new byte[] {(byte) avId, 0, (byte) name.length, 0});
            targetInformation.write(name);
        }
        targetInformation.write(new byte[4]);
        challenge.setTargetInformation(targetInformation.toByteArray());
        return challenge;
    }

    /**
     * @return whether the Type 3 message answers the challenge with the password: NTLMv2 (with the domain the client
     * sent, the target or none, as clients differ), else NTLM2 session (client nonce in the LM field), else NTLM.
     */
    static boolean verify(Type2Message challenge, Type3Message response, String password) throws GeneralSecurityException {
        byte[] nt = response.getNTResponse();
        byte[] lm = response.getLMResponse();
        if (nt == null || nt.length < 24) {
            return false;
        }
        if (nt.length > 24) {
            for (String domain : new String[] {response.getDomain(), challenge.getTarget(), ""}) {
                Mac hmac = Mac.getInstance("HmacMD5");
                hmac.init(new SecretKeySpec(NtlmPasswordAuthentication.nTOWFv2(domain == null ? "" : domain, response.getUser(), password),
                    "HmacMD5"));
                hmac.update(challenge.getChallenge());
                hmac.update(nt, 16, nt.length - 16);
                if (MessageDigest.isEqual(hmac.doFinal(), Arrays.copyOf(nt, 16))) {
                    return true;
                }
            }
            return false;
        }
        byte[] expected = lm != null && lm.length == 24 && Arrays.equals(Arrays.copyOfRange(lm, 8, 24), new byte[16])
            ? NtlmPasswordAuthentication.getNTLM2Response(NtlmPasswordAuthentication.nTOWFv1(password), challenge.getChallenge(),
                Arrays.copyOf(lm, 8))
            : NtlmPasswordAuthentication.getNTLMResponse(password, challenge.getChallenge());
        return MessageDigest.isEqual(expected, nt);
    }
}
