/*
 * Wraps a UserDetails as a Spring Security authentication token: authorities, principal and
 * credentials all come from that user. Next to it the token carries a mutable map of JWT claims
 * and an optional expiration.
 */
package vc.bjn.helios.security.web.auth.jwt;

import java.util.HashMap;
import java.util.Map;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Spring Security authentication made from a JWT: the principal is the user, the credentials are the token itself.
 */
public class JwtAuthentication extends AbstractAuthenticationToken {

    private static final long serialVersionUID = 1L;

    private final UserDetails user;
    private final Map<String, Object> claims = new HashMap<>();
    private Long expiration;
    private String role;
    private String subject;

    /**
     * The authorities go to the superclass once, at construction, and a null user throws
     * NullPointerException here.
     */
    public JwtAuthentication(UserDetails user) {
        super(user.getAuthorities());
        this.user = user;
    }

    @Override
    public Object getCredentials() {
        // Returns whatever the UserDetails holds as its password, so what counts as the
        // credentials depends on how that user was built.
        return user.getPassword();
    }

    @Override
    public Object getPrincipal() {
        return user;
    }

    /**
     * Writes into the same live map that getClaims returns; adding a name again replaces its
     * earlier value.
     */
    public void addClaim(String name, Object value) {
        claims.put(name, value);
    }

    public Map<String, Object> getClaims() {
        return claims;
    }

    public Long getExpiration() {
        return expiration;
    }

    public void setExpiration(Long expiration) {
        this.expiration = expiration;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
