package vc.bjn.helios.security.web.auth.oauth;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * OAuth 2 grant types; the JSON values are the subtype names of {@link OauthRequest}.
 */
public enum GrantType {
    @JsonProperty("password") PASSWORD,
    @JsonProperty("client_credentials") CLIENT_CREDENTIALS,
    @JsonProperty("refresh_token") REFRESH_TOKEN,
    @JsonProperty("authorization_code") AUTHORIZATION_CODE
}
