/*
 * Body of a refresh_token request, holding only the refresh token. The grant type comes from the
 * override, not from a field, and equality ignores inherited OauthRequest fields.
 */
package vc.bjn.helios.security.web.auth.oauth;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * OAuth request of grant type refresh_token (snake_case JSON).
 */
@Data
@EqualsAndHashCode(callSuper = false)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class RefreshTokenOauthRequest extends OauthRequest
{
    private String refreshToken;

    @Override
    public GrantType getGrantType()
    {
        return GrantType.REFRESH_TOKEN;
    }
}
