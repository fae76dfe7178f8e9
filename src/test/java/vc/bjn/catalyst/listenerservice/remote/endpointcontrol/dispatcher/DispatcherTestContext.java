package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.net.ServerSocket;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.MapPropertySource;

import vc.bjn.catalyst.config.ObjectMapperConfigurer;
import vc.bjn.catalyst.listenerservice.config.HttpListenerConfig;
import vc.bjn.catalyst.listenerservice.config.HttpServerConfig;
import vc.bjn.catalyst.listenerservice.config.ListenerServiceHttpClientConfigurer;
import vc.bjn.catalyst.listenerservice.config.QualifiedHttpClientConfig;
import vc.bjn.catalyst.listenerservice.service.userswitcher.JnaUserSwitcherService;

/**
 * The part of the program's "default" context the dispatchers live in (the full context also needs the AMQP, Exchange
 * and pseudo-EWS parts): endpoint control packages, HTTP clients, password decryption, and the pseudo-EWS HTTP server
 * (HttpServerConfig) listening on a free port, whose port the Polycom dispatchers advertise.
 */
@Configuration
@ComponentScan({"vc.bjn.catalyst.listenerservice.remote.endpointcontrol", "vc.bjn.catalyst.common",
        "vc.bjn.catalyst.listenerservice.remote.http.logging", "vc.bjn.catalyst.listenerservice.service.encryption",
        "vc.bjn.helios.spring.config"})
@Import({QualifiedHttpClientConfig.class, ListenerServiceHttpClientConfigurer.class, HttpListenerConfig.class,
        HttpServerConfig.class, JnaUserSwitcherService.class})
public class DispatcherTestContext {

    @Bean
    public ObjectMapper objectMapper() {
        ObjectMapper objectMapper = new ObjectMapper().registerModule(new JodaModule());
        ObjectMapperConfigurer.configureObjectMapper(objectMapper);
        return objectMapper;
    }

    @Bean
    public static PropertySourcesPlaceholderConfigurer properties() {
        return new PropertySourcesPlaceholderConfigurer();
    }

    /** Starts the context with profile "default" and the pseudo-EWS on a free port. */
    public static AnnotationConfigApplicationContext start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles("default");
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of("http.server.ports", String.valueOf(port))));
        context.register(DispatcherTestContext.class);
        context.refresh();
        return context;
    }
}
