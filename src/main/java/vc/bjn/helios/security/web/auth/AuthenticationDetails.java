package vc.bjn.helios.security.web.auth;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * What is known of the authenticated caller: client id, enterprise, expiry and roles (without the ROLE_ prefix).
 */
@Data
public class AuthenticationDetails {
    private boolean authenticated;
    private String clientId;
    private Integer enterpriseId;
    private Long expiration;
    private List<String> authorities = new ArrayList<>();
}
