/*
 * Builds Jersey JAX-RS clients on the Apache HTTP connector as a Spring prototype bean, so each
 * request for the bean creates a new client. Every client registers the injected features and the
 * encoding-aware document provider, and shares one cookie store with the other clients this
 * configuration builds. A fresh SelectiveTrusterVerifier per client acts as both the trust manager
 * of a TLSv1.2 context and the hostname verifier. It is stored in the client's configuration so
 * getTrustVerifier can get it back later. Optional HttpClientConfigurer beans run last and can
 * change any of these settings.
 */
package vc.bjn.helios.spring.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Feature;

import org.apache.http.impl.client.BasicCookieStore;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.RequestEntityProcessing;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;

import vc.bjn.helios.remote.http.EncodingAwareDocumentProvider;
import vc.bjn.helios.remote.security.SelectiveTrusterVerifier;

/**
 * JAX-RS 2 HTTP client config
 */
@Configuration
public class HttpClientConfig {
	
	/**
	 * One store per configuration instance, handed to every client built here, so cookies received
	 * by one client are sent by the others.
	 */
	private final BasicCookieStore cookieStore = new BasicCookieStore();
	
	private boolean useGzip = false;
	
	// add/register here the features/providers for the client
	@Autowired 
	List<Feature> clientFeatures;
	
	/**
	 * Null rather than empty when no HttpClientConfigurer bean exists, hence the null check before
	 * use.
	 */
	@Autowired(required = false) 
	List<HttpClientConfigurer> clientConfigurers;
	
	/*
	 * Each client gets its own trust verifier; the cookie store is shared between clients.
	 */
	@Bean(destroyMethod="close")
	@Scope("prototype")
	@Primary
	public Client httpClient(ObjectMapper objectMapper) {
		final ClientConfig config = new ClientConfig();
		
		//register features
		for(Feature feature: clientFeatures) {
			config.register(feature);
		}
		
		// register encoding-aware provider
		config.register(EncodingAwareDocumentProvider.class);
		
		// set timeouts
		config.property(ClientProperties.CONNECT_TIMEOUT, 5000);
		config.property(ClientProperties.READ_TIMEOUT, 5000);
		
		// Buffering makes Jersey serialize the whole entity first, so the request gets a
		// Content-Length instead of chunked encoding.
		config.property(ClientProperties.REQUEST_ENTITY_PROCESSING, RequestEntityProcessing.BUFFERED);
		
		config.property("jersey.config.apache.client.cookieStore", cookieStore);
		// Retries are off so a failed request is not resent, and keep-alive is off so connections
		// are not reused between requests.
		config.property("jersey.config.apache.client.disableAutomaticRetries", true);
		config.property("jersey.config.apache.client.disableKeepAlive", true);
		
		SelectiveTrusterVerifier selectiveTrusterVerifier = new SelectiveTrusterVerifier();
		// Kept under its class name so getTrustVerifier can find this client's verifier.
		config.property(SelectiveTrusterVerifier.class.getName(), selectiveTrusterVerifier);
		config.property("jersey.config.apache.client.ssl.sslContext", createSslContext(selectiveTrusterVerifier));
		config.property("jersey.config.apache.client.ssl.hostnameVerifier", selectiveTrusterVerifier);
		
		// use apache connector
		config.connectorProvider(new ApacheConnectorProvider());
		
		// provide ability to configure the client
		if(clientConfigurers != null) {
			// Runs after all defaults, so a configurer may override any property, including the
			// SSL context read back below.
			for(HttpClientConfigurer configurer: clientConfigurers) {
				configurer.configureClient(config);
			}
		}
		
		// Reads the SSL context back from the config instead of using a local variable, so a
		// context replaced by a configurer also reaches the client builder.
		return ClientBuilder.newBuilder().withConfig(config).sslContext((SSLContext) config.getProperty("jersey.config.apache.client.ssl.sslContext")).hostnameVerifier(selectiveTrusterVerifier).build();
	}
	
	public boolean isUseGzip() {
		return useGzip;
	}

	public void setUseGzip(boolean useGzip) {
		this.useGzip = useGzip;
	}

	/**
	 * Create the SSL context with the given trust verifier
	 */
	public static SSLContext createSslContext(TrustManager trustManager) {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			// Null key managers mean no client certificate is presented.
			sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
			return sslContext;
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Extract the trust verifier out of the client
	 */
	public static SelectiveTrusterVerifier getTrustVerifier(Client client) {
		// Returns null for a client whose configuration lacks this property.
		return (SelectiveTrusterVerifier)client.getConfiguration().getProperty(SelectiveTrusterVerifier.class.getName());
	}
	
}
