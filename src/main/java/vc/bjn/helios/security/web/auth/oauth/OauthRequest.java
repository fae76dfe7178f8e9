/*
 * Base type for OAuth token request bodies, whose concrete subclass Jackson picks from the
 * "grant_type" property, so "refresh_token" yields RefreshTokenOauthRequest. Because visible is
 * true, that property also stays available while the chosen subclass is populated.
 */
package vc.bjn.helios.security.web.auth.oauth;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.As;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement
@JsonTypeInfo( use = Id.NAME, include = As.PROPERTY, property = "grant_type", visible = true )
@JsonSubTypes( { @Type( value = PasswordOauthRequest.class, name = "password" ),
        @Type( value = ClientCredentialsOauthRequest.class, name = "client_credentials" ),
        @Type( value = RefreshTokenOauthRequest.class, name = "refresh_token" ),
        @Type( value = AuthorizationCodeOauthRequest.class, name = "authorization_code" ) } )
@Data
public abstract class OauthRequest
{
    // Each subclass supplies its grant type, which serialization writes back out under the same
    // "grant_type" name.
    @JsonProperty( "grant_type" )
    public abstract GrantType getGrantType();
}
