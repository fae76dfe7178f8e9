/*
 * Issues and verifies HS512-signed JSON Web Tokens and serves as a Spring Security authentication
 * provider for them. createAccessToken builds a token whose subject is the username and which
 * carries an upper-cased role claim, any extra claims and an optional expiry, all signed with the
 * configured secret or a random per-instance one. The boolean overload derives that expiry from
 * the access or refresh lifetime. getAuthentication verifies such a token with the same secret and
 * turns it into a JwtAuthentication whose authorities come from the role, widened by an optional
 * role hierarchy. authenticate runs an authentication's credentials back through
 * getAuthentication, and getCurrentUserAuthentication uses that to recheck the security context
 * before summarizing it.
 */
package vc.bjn.helios.spring.service;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.hierarchicalroles.RoleHierarchy;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;

import vc.bjn.helios.security.web.auth.AuthenticationDetails;
import vc.bjn.helios.security.web.auth.jwt.JwtAccessToken;
import vc.bjn.helios.security.web.auth.jwt.JwtAuthentication;
import vc.bjn.helios.security.web.auth.jwt.JwtAuthenticationService;
import vc.bjn.helios.security.web.auth.jwt.JwtUserDetailsConverter;

/**
 * JwtAuthenticationService for generating tokens and validating tokens
 *
 */
@Service
public class JwtAuthenticationServiceImpl implements AuthenticationProvider, JwtAuthenticationService {

    // the prefix for roles according to spring docs
    private static final String ROLE_PREFIX = "ROLE_";

    /**
     * Default refresh token lifetime in seconds (one year)
     */
    public static final int REFRESH_TOKEN_EXPIRATION = 60 * 60 * 24 * 365;

    /**
     * Default access token lifetime in seconds (one week)
     */
    public static final int ACCESS_TOKEN_EXPIRATION = 60 * 60 * 24 * 7;

    /**
     * How long tokens are good for, measured in seconds
     */
    @Value("${jwt.accessToken.expiration:" + ACCESS_TOKEN_EXPIRATION + "}")
    private int accessTokenTtl;
    /**
     * Both lifetimes are in seconds and can be overridden by properties; the defaults come to
     * 604800 seconds (7 days) for access tokens and 31536000 seconds (365 days) for refresh
     * tokens.
     */
    @Value("${jwt.refreshToken.expiration:" + REFRESH_TOKEN_EXPIRATION + "}")
    private int refreshTokenTtl;

    /**
     * The secret used to sign and verify tokens (without jwt.secret, a random one for this instance)
     */
    @Value("${jwt.secret:#{T(java.util.UUID).randomUUID().toString().replace('-', '')}}")
    private String secret;

    private static final Logger LOGGER = LoggerFactory.getLogger(JwtAuthenticationServiceImpl.class);

    /**
     * Optional role hierarchy used to add the authorities reachable from the token's role
     */
    @Autowired(required = false)
    private RoleHierarchy roleHierarchy;

    /**
     * If you'd like to use a different type of UserDetails than the one provided by spring (org.springframework.security.core.userdetails.User),
     * create a {@link vc.bjn.helios.security.web.auth.jwt.JwtUserDetailsConverter} and inject it here
     */
    @Autowired(required = false)
    private JwtUserDetailsConverter<? extends UserDetails> jwtDetailsConverter;


    /**
     * Given a valid JWT, returns the authentication, or null if the token is null or expired
     */
    @Override
    public Authentication getAuthentication(String jwtAccessToken) {
        // A missing token yields no authentication rather than an exception.
        if(jwtAccessToken == null) return null;

        try {
            // Verifies the signature with the same secret createAccessToken signs with; when the
            // secret is the random default, tokens from another instance or an earlier run fail
            // here as bad credentials.
            Jwt<JwsHeader, Claims> jwt = Jwts.parser().setSigningKey(secret).parseClaimsJws(jwtAccessToken);

            Claims claims = jwt.getBody();

            String username = claims.getSubject();
            // Upper-cased so that a role claim "admin" becomes the authority ROLE_ADMIN.
            String role = claims.get("role", String.class).toUpperCase();

            LOGGER.trace("Got JWT with username={}, role={}, and claims={} with expiration {}",
                    username,
                    role,
                    claims,
                    jwt.getBody().getExpiration()!= null ? jwt.getBody().getExpiration().getTime() : null);
            // This BadCredentialsException is not among the types caught below, so it propagates
            // unchanged.
            if (StringUtils.isEmpty(username)) {
                throw new BadCredentialsException("Username cannot be null or empty");
            }

            // Past expiry found at this point returns null instead of throwing; a token without an
            // exp claim never expires.
            if (jwt.getBody().getExpiration() != null && jwt.getBody().getExpiration().before(new Date())) {
                LOGGER.debug("JWT for {} is expired", username);
                return null;
            }

            // Starts from the single authority derived from the role; a set keeps authorities
            // added by the hierarchy from appearing twice.
            Set<GrantedAuthority> authorities = new HashSet<>();
            authorities.add(new SimpleGrantedAuthority(ROLE_PREFIX + role));

            if(roleHierarchy != null) {
                // Adds every authority the hierarchy reaches from ROLE_<role>; without a hierarchy
                // bean the token grants only its own role.
                authorities.addAll(roleHierarchy.getReachableGrantedAuthorities(authorities));
            }

            UserDetails user;
            if (jwtDetailsConverter != null) {
                // A converter bean, if present, chooses the UserDetails type; otherwise a plain
                // Spring User is built with the raw token as its password.
                user = jwtDetailsConverter.userDetailsFromJwt(username, jwtAccessToken, authorities, claims);
            } else {
                user = new User(username, jwtAccessToken, authorities);
            }

            JwtAuthentication authentication = new JwtAuthentication(user);
            // Marked authenticated only once signature, subject and expiry checks have passed.
            authentication.setAuthenticated(true);
            if (jwt.getBody().getExpiration() != null) {
                authentication.setExpiration(jwt.getBody().getExpiration().getTime());
            }
            authentication.setRole(role);
            authentication.setSubject(username);
            // Copies only these three claims, and only when the token has them; any other custom
            // claim given at creation is not carried onto the authentication.
            addWhitelistedClaims(authentication, claims, "enterpriseId", "username", "userId");
            return authentication;
        } catch (SignatureException | MalformedJwtException | UnsupportedJwtException e) {
            LOGGER.error("Exception handling authentication", e);
            // Signature, format and unsupported-token failures all reach Spring Security as bad
            // credentials, with the cause kept.
            throw new BadCredentialsException("Bad credentials. Please log in again", e);
        } catch (ExpiredJwtException e) {
            // Expiry detected by the parser is reported as expired credentials, so callers can
            // tell it apart from a bad token.
            throw new CredentialsExpiredException("Credentials have expired. Please log in again", e);
        }
    }



    private void addWhitelistedClaims(JwtAuthentication authentication, Claims claims, String... whitelist) {
        for(String claimName : whitelist) {
            if(claims.containsKey(claimName)) {
                authentication.addClaim(claimName, claims.get(claimName));
            }
        }
    }



    /**
     * Gets the context authentication, ensures that the authentication in the context is legit,
     * and returns its details.
     */
    @Override
    public AuthenticationDetails getCurrentUserAuthentication() {
        Authentication contextAuth = SecurityContextHolder.getContext().getAuthentication();

        // Rejects anything other than a JwtAuthentication, including null when the context holds
        // no authentication.
        if (!(contextAuth instanceof JwtAuthentication)) {
            throw new BadCredentialsException("Not authorized");
        }

        JwtAuthentication authentication = (JwtAuthentication) contextAuth;

        // Re-parses the token behind the context authentication through authenticate instead of
        // relying on its stored flag.
        if (!authenticate(authentication).isAuthenticated()) {
            throw new BadCredentialsException("Inauthentic");
        }

        AuthenticationDetails details = new AuthenticationDetails();
        details.setAuthenticated(true);
        details.setClientId(authentication.getName());

        // could be null
        Object enterpriseIdClaim = authentication.getClaims().get("enterpriseId");
        if (enterpriseIdClaim != null) {
            // Going through toString accepts the claim whether it was stored as a number or a
            // string; 42 and "42" both give 42.
            details.setEnterpriseId(Integer.valueOf(enterpriseIdClaim.toString()));
        }

        details.setExpiration(authentication.getExpiration());

        Collection<? extends GrantedAuthority> authorities = authentication.getAuthorities();

        for(GrantedAuthority grantedAuthority: authorities) {
            // Strips the prefix again, so ROLE_ADMIN is reported as ADMIN.
            details.getAuthorities().add(grantedAuthority.getAuthority().replaceFirst(ROLE_PREFIX, ""));
        }

        return details;
    }



    private Date getExpirationDate(int expirationSeconds) {
        // current UTC time truncated to whole seconds
        DateTime now = new DateTime(DateTimeZone.UTC).withMillisOfSecond(0);
        // Truncating to whole seconds matches the seconds precision of the JWT exp claim, so the
        // millis reported in JwtAccessToken equal the token's expiry; issued at 10:00:00.750 with
        // 3600 seconds, it gives 11:00:00.000.
        DateTime expirationTime = now.plusSeconds(expirationSeconds);

        return expirationTime.toDate();
    }

    @Override
    public JwtAccessToken createAccessToken(String username, String role, Map<String, Object> claims, Date expirationDate) {
        LOGGER.trace("Creating access token for {} in role {} with claims {} expiring on {}", username, role, claims, expirationDate);

        // The role is upper-cased on creation as well as on parsing.
        JwtBuilder builder = Jwts.builder()
                .claim("role", role.toUpperCase())
                .setSubject(username);

        if(expirationDate != null) {
            builder.setExpiration(expirationDate);
        }

        // Extra claims are set after role and subject, so an entry named role or sub replaces
        // those values.
        if (claims != null && !claims.isEmpty()) {
            Set<Map.Entry<String, Object>> claimEntries = claims.entrySet();
            for (Map.Entry<String, Object> entry : claimEntries) {
                LOGGER.trace("Adding claim {}={}", entry.getKey(), entry.getValue());
                builder = builder.claim(entry.getKey(), entry.getValue());
            }
        }


        JwtAccessToken result = new JwtAccessToken();
        // Only a parser holding this same secret can verify the result.
        result.setToken(builder.signWith(SignatureAlgorithm.HS512, secret).compact());

        // With no expiry date the token never expires and the expiration millis stay unset.
        if(expirationDate != null) {
            result.setExpirationTimeMillis(expirationDate.getTime());
        }

        return result;
    }

    /**
     * @param isRefreshToken true if the token being generated is a refresh token, false otherwise
     */
    @Override
    public JwtAccessToken createAccessToken(String username, String role, Map<String, Object> claims, boolean isRefreshToken) {
        // The expiry is counted from the current UTC time, e.g. now plus accessTokenTtl seconds
        // for an access token.
        Date expirationDate = getExpirationDate(isRefreshToken ? refreshTokenTtl: accessTokenTtl);
        return createAccessToken(username, role, claims, expirationDate);
    }


    /**
     * Authenticate the given authentication
     */
    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // The credentials must be the raw token string for the cast to succeed; an expired token
        // yields null, as in getAuthentication.
        return getAuthentication((String) authentication.getCredentials());
    }

    /**
     * Can only authenticate JWT tokens
     */
    @Override
    public boolean supports(Class<?> authentication) {
        // Limits this provider to JwtAuthentication and its subclasses, leaving other
        // authentication types to other providers.
        return JwtAuthentication.class.isAssignableFrom(authentication);
    }

}
