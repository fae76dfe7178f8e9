/*
 * Base for listeners that subscribe to topic patterns for one enterprise and one listener service.
 * listen() builds the topic list from the enterprise name and listenerServiceId, then hands it to
 * the subclass's listen(String...), while a scheduled task calls the subclass heartbeat() with
 * 60-second gaps. The optional ExchangeClientPool decides whether the Exchange polling topic is
 * added, so it must be resolved before listen() runs.
 */
package vc.bjn.catalyst.listenerservice.listener;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.MessagingNetConfig;
import vc.bjn.catalyst.listenerservice.remote.soap.exchange.ExchangeClientPool;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;
import vc.bjn.catalyst.storm.client.GeneratedStormClientException;
import vc.bjn.catalyst.storm.client.StormClient;

@Component
@EnableScheduling
@Profile("default")
public abstract class AbstractListener implements ApplicationListener<ContextRefreshedEvent> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractListener.class);

    @Value("${listenerServiceId}")
    private String listenerServiceId;

    @Autowired(required = false)
    private ExchangeClientPool exchangeClientPool;

    @Autowired
    private StormClient stormClient;

    @Value("${amqp.username}")
    protected String amqpUsername;

    @Autowired
    private ApplicationContext context;

    /**
     * On each context refresh the pool is looked up again; if no such bean exists the field keeps
     * what injection left, which is null when none was autowired.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        try {
            exchangeClientPool = context.getBean(ExchangeClientPool.class);
        } catch (NoSuchBeanDefinitionException e) {
            LOGGER.debug("No Exchange client pool initialized");
        }
    }

    /**
     * fixedDelay counts 60000 ms from the end of one run to the start of the next, so slow
     * heartbeats never overlap; the method is final, so subclasses change the behaviour only
     * through heartbeat().
     */
    @Scheduled(fixedDelay = 60000)
    public final void heartbeatTask() {
        heartbeat();
    }

    public abstract boolean isHealthy();

    /**
     * Fetches this listener service's messaging settings from Storm by its configured ID; failures
     * surface as GeneratedStormClientException.
     */
    public MessagingNetConfig getMessagingNetConfig() throws GeneratedStormClientException {
        return stormClient.listenerservices().config(listenerServiceId);
    }

    public void listen() {
        // A null enterprise name means credentials were not set, so the method logs and returns
        // without subscribing to anything.
        if (getEnterpriseName() == null) {
            LOGGER.error("Username and password are not correctly configured in config.properties.");
            return;
        }
        List<String> topics = new ArrayList<>();
        listenForControlCommands(topics);
        listenForExchangeCalendarPolling(topics);

        // Example: enterprise "acme", listenerServiceId "12345" and a pool present give topics
        // "acme$12345.#" and "acme$exchange.#"; without a pool only the first is passed on.
        listen(topics.toArray(new String[topics.size()]));
    }

    protected void listenForControlCommands(List<String> topics) {
        // A missing or empty ID is fatal: the RuntimeException stops listen() before the subclass
        // is asked to subscribe to anything.
        if (listenerServiceId != null && !listenerServiceId.isEmpty()) {
            String topic = getEnterpriseName() + "$" + listenerServiceId + ".#";
            topics.add(topic);
        }
        else {
            LOGGER.error("Add a line in your configuration properties file that looks like 'listenerServiceId=12345', where 12345 is the ID of the Listener Service as provisioned in Storm.");
            throw new RuntimeException("Missing required configuration 'listenerServiceId'.");
        }
    }

    protected void listenForExchangeCalendarPolling(List<String> topics) {
        if (exchangeClientPool == null) {
            LOGGER.info("Exchange polling has not been configured, so not listening for Exchange poll requests. See the calendar.exchange settings if that doesn't seem right.");
            return;
        }
        String topic = getEnterpriseName() + "$" + "exchange.#";
        topics.add(topic);
    }

    protected String getExchangeName() {
        return AmqpConnectionParams.attendingExchangeForEnterprise(getEnterpriseName());
    }

    protected abstract String getEnterpriseName();

    protected abstract void listen(String... topics);

    protected abstract void heartbeat();
}
