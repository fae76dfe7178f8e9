package vc.bjn.helios.security.web.auth.jwt;

import io.jsonwebtoken.Claims;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Makes the application's own UserDetails out of a verified JWT.
 */
public interface JwtUserDetailsConverter<T extends UserDetails> {

    T userDetailsFromJwt(String username, String jwtAccessToken, Collection<? extends GrantedAuthority> authorities, Claims claims);
}
