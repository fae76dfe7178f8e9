package vc.bjn.helios.security.web.auth.jwt;

import java.util.Date;
import java.util.Map;

import org.springframework.security.core.Authentication;

import vc.bjn.helios.security.web.auth.AuthenticationDetails;

/**
 * Creates signed access tokens and turns them back into authentications.
 */
public interface JwtAuthenticationService {

    /**
     * @return the authentication of a valid token, null for a null or expired one.
     */
    Authentication getAuthentication(String jwtAccessToken);

    /**
     * @return the details of the authentication in the security context.
     */
    AuthenticationDetails getCurrentUserAuthentication();

    JwtAccessToken createAccessToken(String username, String role, Map<String, Object> claims, Date expirationDate);

    JwtAccessToken createAccessToken(String username, String role, Map<String, Object> claims, boolean isRefreshToken);
}
