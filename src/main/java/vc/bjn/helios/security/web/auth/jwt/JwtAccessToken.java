package vc.bjn.helios.security.web.auth.jwt;

import lombok.Data;

/**
 * A signed JWT and the time it expires (epoch millis; 0 if it doesn't).
 */
@Data
public class JwtAccessToken {
    private String token;
    private long expirationTimeMillis;
}
