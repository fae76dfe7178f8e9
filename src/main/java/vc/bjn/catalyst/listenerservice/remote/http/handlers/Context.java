package vc.bjn.catalyst.listenerservice.remote.http.handlers;

import java.net.InetSocketAddress;

import lombok.Data;

import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user.UserDetails;

/**
 * What a {@link SoapHandler} knows about the request besides its document: who sent it.
 */
@Data
public class Context {
    /** The user the connection logged in as, null when it has not logged in. */
    private final UserDetails user;
    private final InetSocketAddress clientAddress;
}
