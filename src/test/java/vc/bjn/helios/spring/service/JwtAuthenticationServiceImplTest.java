package vc.bjn.helios.spring.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.core.context.SecurityContextHolder;

import vc.bjn.helios.security.web.auth.AuthenticationDetails;
import vc.bjn.helios.security.web.auth.jwt.JwtAccessToken;
import vc.bjn.helios.security.web.auth.jwt.JwtAuthenticationService;

/**
 * Access token round trip, tampering and expiry.
 */
public class JwtAuthenticationServiceImplTest {

    /**
     * JUnit creates a new instance per test, so each test gets its own context and service.
     */
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(JwtAuthenticationServiceImpl.class);
    private final JwtAuthenticationService service = context.getBean(JwtAuthenticationService.class);

    @After
    public void close() {
        // Clears the authentication set on this thread so it cannot leak into the next test.
        SecurityContextHolder.clearContext();
        context.close();
    }

    @Test
    public void tokenTurnsBackIntoTheAuthentication() {
        JwtAccessToken token = service.createAccessToken("alice", "admin", Collections.singletonMap("enterpriseId", 7), false);

        SecurityContextHolder.getContext().setAuthentication(service.getAuthentication(token.getToken()));
        AuthenticationDetails details = service.getCurrentUserAuthentication();

        assertEquals("alice", details.getClientId());
        assertEquals(Integer.valueOf(7), details.getEnterpriseId());
        // The role "admin" comes back upper-cased as an authority.
        assertEquals(Collections.singletonList("ADMIN"), details.getAuthorities());
        assertEquals(Long.valueOf(token.getExpirationTimeMillis()), details.getExpiration());
        // A null token yields null, not an exception.
        assertNull(service.getAuthentication(null));
    }

    @Test
    public void tamperedOrExpiredTokenIsRefused() {
        String[] parts = service.createAccessToken("alice", "user", null, false).getToken().split("\\.");
        // Part 1 of header.payload.signature is base64url JSON. The name is swapped and the
        // signature is kept.
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8).replace("alice", "mallory");
        try {
            // Re-encoding without padding keeps the token's format, so only the signature check
            // can fail.
            service.getAuthentication(parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + parts[2]);
            fail("tampered token accepted");
        } catch (BadCredentialsException expected) {
            // signature mismatch
        }
        try {
            // The expiry lies 60 s in the past.
            service.getAuthentication(service.createAccessToken("alice", "user", null, new Date(System.currentTimeMillis() - 60000)).getToken());
            fail("expired token accepted");
        } catch (CredentialsExpiredException expected) {
            // expired
        }
    }

    @Test(expected = BadCredentialsException.class)
    public void withoutAConfiguredSecretAnotherInstancesTokenIsRefused() {
        // A second context builds its own service. With no secret configured, the first service's
        // token does not verify there.
        try (AnnotationConfigApplicationContext other = new AnnotationConfigApplicationContext(JwtAuthenticationServiceImpl.class)) {
            other.getBean(JwtAuthenticationService.class).getAuthentication(service.createAccessToken("alice", "user", null, false).getToken());
        }
    }
}
