package vc.bjn.catalyst.listenerservice.remote.calendar.exchange.discovery;

import java.net.URI;

import lombok.Data;

/**
 * What Exchange autodiscover found: the EWS URL, with the account that found it (the password encrypted as
 * calendar.exchange.password is, salt = username).
 */
@Data
public class ExchangeDiscoveryResult {
    private String username;
    private String encryptedPassword;
    private String domain;
    private URI soapUri;
}
