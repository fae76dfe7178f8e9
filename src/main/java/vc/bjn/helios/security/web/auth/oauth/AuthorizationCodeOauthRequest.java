/*
 * Body of an authorization_code token request, holding the client id and the code. The grant type
 * comes from the override, not from a field, and equality ignores inherited OauthRequest fields.
 */
package vc.bjn.helios.security.web.auth.oauth;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * OAuth request of grant type authorization_code (snake_case JSON).
 */
@Data
@EqualsAndHashCode(callSuper = false)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class AuthorizationCodeOauthRequest extends OauthRequest
{
    private String clientId;
    private String code;

    @Override
    public GrantType getGrantType()
    {
        return GrantType.AUTHORIZATION_CODE;
    }
}
