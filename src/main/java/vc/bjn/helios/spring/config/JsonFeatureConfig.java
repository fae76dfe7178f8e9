package vc.bjn.helios.spring.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.core.Feature;
import javax.ws.rs.ext.ContextResolver;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The JSON feature of the JAX-RS clients ({@link HttpClientConfig} registers every {@link Feature} bean):
 * Jackson with the application's configured {@link ObjectMapper}.
 */
@Configuration
public class JsonFeatureConfig {

    /**
     * @param objectMapper the configured mapper.
     * @return the feature that reads and writes JSON with it.
     */
    @Bean
    public Feature jsonFeature(final ObjectMapper objectMapper) {
        return context -> {
            context.register(JacksonFeature.class);
            context.register(new ContextResolver<ObjectMapper>() {
                @Override
                public ObjectMapper getContext(Class<?> type) {
                    return objectMapper;
                }
            });
            return true;
        };
    }
}
