/*
 * Body of a password token request, holding the username, password and client id. The grant type
 * comes from the override, not from a field, and equality ignores inherited OauthRequest fields.
 */
package vc.bjn.helios.security.web.auth.oauth;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * OAuth request of grant type password (snake_case JSON).
 */
@Data
@EqualsAndHashCode(callSuper = false)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class PasswordOauthRequest extends OauthRequest
{
    private String username;
    private String password;
    private String clientId;

    @Override
    public GrantType getGrantType()
    {
        return GrantType.PASSWORD;
    }
}
