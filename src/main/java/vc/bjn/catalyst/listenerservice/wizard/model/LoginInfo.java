package vc.bjn.catalyst.listenerservice.wizard.model;

import lombok.Data;
import lombok.ToString;
import vc.bjn.catalyst.data.entity.Enterprise;
import vc.bjn.helios.security.web.auth.oauth.OauthResponse;

/**
 * How the setup wizard signs in to Relay: an OAuth token (or a user name and password), and the enterprise it belongs to.
 */
@Data
public class LoginInfo {
    private String username;
    @ToString.Exclude
    private String password;
    @ToString.Exclude
    private OauthResponse oauth;
    private Enterprise enterprise;
}
