package vc.bjn.catalyst.listenerservice.config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Test helper: starts the program's Spring context (ApplicationConfig) with a profile, as ListenerServiceMain does,
 * reading a config.properties written from the given key/value pairs.
 */
public final class ProfileContexts {

    public static AnnotationConfigApplicationContext start(File dir, String profile, String... keyValues) throws IOException {
        Properties properties = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.setProperty(keyValues[i], keyValues[i + 1]);
        }
        File config = new File(dir, "config.properties");
        try (Writer writer = new FileWriter(config)) {
            properties.store(writer, null);
        }
        System.setProperty(ApplicationConfig.CONFIG_PROPERTY, config.getPath());
        try {
            AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
            context.getEnvironment().setActiveProfiles(profile);
            context.register(ApplicationConfig.class);
            context.refresh();
            return context;
        } finally {
            System.clearProperty(ApplicationConfig.CONFIG_PROPERTY);
        }
    }
}
