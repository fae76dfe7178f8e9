/*
 * AMQP-backed listener: each topic gets its own ListenerDeliveryHandler and a consumer started
 * through TenaciousConsumerManager, and the scheduled heartbeat fans out to those handlers. It
 * also publishes an AmqpConnectionOptionsStrategy bean that builds connection options on each
 * call, putting the host and port Storm reports for this listener service first and always adding
 * a fallback from the amqp.* properties. The enterprise name used in topics is the AMQP username.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.amqp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.impl.CredentialsProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.MessagingNetConfig;
import vc.bjn.catalyst.listenerservice.credentials.CredentialsManager;
import vc.bjn.catalyst.listenerservice.handler.Handlers;
import vc.bjn.catalyst.listenerservice.listener.AbstractListener;
import vc.bjn.catalyst.listenerservice.listener.delivery.DeliveryHandler;
import vc.bjn.catalyst.listenerservice.listener.delivery.ListenerDeliveryHandler;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionOptions;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionOptionsStrategy;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;
import vc.bjn.catalyst.storm.client.GeneratedStormClientException;

@Component
@EnableScheduling
@Profile("amqp")
public class AmqpListener extends AbstractListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpListener.class);

    @Autowired
    private TenaciousConsumerManager consumerManager;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private Handlers handlers;

    /**
     * Fallback host, port and SSL flag; the SSL flag is applied to both the Storm-provided and the
     * fallback options.
     */
    @Value("${amqp.host:relay.messaging.example}")
    String amqpHost;

    @Value("${amqp.port:5671}")
    private int amqpPort;

    @Value("${amqp.ssl:true}")
    private boolean amqpSSL;

    /**
     * Rebuilt by each listen() call and iterated by heartbeat().
     */
    private final List<DeliveryHandler> deliveryHandlers = new ArrayList<>();

    @Override
    protected void heartbeat() {
        // Each handler's heartbeat runs dumpStuck for its topic's threads, so stuck commands are
        // interrupted about once a minute.
        for (DeliveryHandler h : deliveryHandlers) {
            h.heartbeat();
        }
    }

    @Bean
    public AmqpConnectionOptionsStrategy fetchConfiguration(final CredentialsManager credentialsManager) {
        // Credentials are read from CredentialsManager each time they are requested rather than
        // captured once; a decryption failure yields a null password, so the connection attempt
        // fails instead of this call throwing.
        final CredentialsProvider credentialsProvider = new CredentialsProvider() {
            @Override
            public String getUsername() {
                return credentialsManager.getMessagingUsername();
            }

            @Override
            public String getPassword() {
                try {
                    return credentialsManager.getMessagingPassword();
                } catch (EncryptionException e) {
                    LOGGER.error("Unable to decrypt messaging password. Messaging connection will fail.");
                    return null;
                }
            }
        };

        return new AmqpConnectionOptionsStrategy() {
            @Override
            public AmqpConnectionOptions[] getAmqpConnectionOptions() {
                // The result holds one or two entries: e.g. if Storm answers with host h and port
                // 5671 the list is [h:5671, amqpHost:amqpPort]; if the Storm call fails only the
                // properties-based entry remains.
                List<AmqpConnectionOptions> options = new ArrayList<>(2);
                try {
                    MessagingNetConfig messagingNetConfig = getMessagingNetConfig();

                    AmqpConnectionOptions option = new AmqpConnectionOptions();
                    option.setEnableRecovery(true)
                            .setHostnames(new String[] {messagingNetConfig.getAmqp().getHostname()})
                            .setCredentialsProvider(credentialsProvider)
                            .setPort(messagingNetConfig.getAmqp().getPort())
                            .setUseSSL(amqpSSL);
                    LOGGER.info("Adding config to connection list: {}", option);
                    options.add(option);
                } catch (GeneratedStormClientException e) {
                    LOGGER.warn("I wasn't able to retrieve MessagingNetConfig, using defaults instead.");
                }
                AmqpConnectionOptions defaults = new AmqpConnectionOptions();
                defaults.setEnableRecovery(true)
                        .setHostnames(new String[]{amqpHost})
                        .setCredentialsProvider(credentialsProvider)
                        .setPort(amqpPort)
                        .setUseSSL(amqpSSL);
                LOGGER.info("Adding config to connection list: {}", defaults);
                options.add(defaults);
                return options.toArray(new AmqpConnectionOptions[options.size()]);
            }
        };
    }

    @Override
    protected String getEnterpriseName() {
        return amqpUsername;
    }

    @Override
    protected void listen(String... topics) {
        // Clearing first means a second listen() call replaces the tracked handlers, though
        // consumers started earlier are not stopped here.
        deliveryHandlers.clear();
        for (String topic : topics) {
            // The handler is named after its topic, which is the name dumpStuck puts in its logs.
            DeliveryHandler deliveryHandler = new ListenerDeliveryHandler(topic, objectMapper, handlers);
            deliveryHandlers.add(deliveryHandler);
            try {
                consumerManager.startConsumerForQueue(deliveryHandler, topic);
                LOGGER.info("Listening for AMQP messages from topic " + topic);
            }
            catch (IOException e) {
                // An IOException aborts the loop, leaving consumers for earlier topics running and
                // later topics unsubscribed.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    protected String getExchangeName() {
        // Gives the same result as the inherited version, since getEnterpriseName also returns
        // amqpUsername.
        return AmqpConnectionParams.attendingExchangeForEnterprise(amqpUsername);
    }

    @Override
    public boolean isHealthy() {
        return consumerManager.isHealthy();
    }
}
