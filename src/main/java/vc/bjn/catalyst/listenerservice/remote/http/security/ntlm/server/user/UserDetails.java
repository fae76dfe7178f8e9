package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user;

import lombok.Data;

/**
 * The user a connection to the pseudo Exchange Web Service logged in as with NTLM: the bare endpoint id
 * (any {@code DOMAIN\} or {@code @realm} of the NTLM user name stripped).
 */
@Data
public class UserDetails {
    private final String username;
}
