package vc.bjn.catalyst.listenerservice.listener.delivery;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

import vc.bjn.catalyst.listenerservice.listener.delivery.amqp.TenaciousConsumer;

/**
 * Starts a consumer per topic and keeps them alive: {@link #checkConsumers()} runs every 30 seconds and restarts the
 * consumers that are missing, closed or silent.
 */
public abstract class AbstractTenaciousConsumerManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractTenaciousConsumerManager.class);

    /**
     * What a consumer check does with each finding.
     */
    public interface ConsumerCheckActions {
        void onMissingCtag(String topic, DeliveryHandler handler) throws IOException;

        void onMissingConsumer(String topic, DeliveryHandler handler) throws IOException;

        void onUnhealthyConsumer(String topic, DeliveryHandler deliveryHandler, String cTag, TenaciousConsumer wrapper)
                throws IOException;

        void onDefunctConsumer(String cTag, TenaciousConsumer wrapper);

        void onCheckingException();

        void onLongTimeout();

        /** @return whether the check was clean */
        boolean onComplete(boolean errors);
    }

    /**
     * Starts consuming the messages of the topic on the attending exchange and hands them to the handler.
     */
    public abstract void startConsumerForQueue(DeliveryHandler handler, String topic) throws IOException;

    public abstract boolean isHealthy();

    /**
     * Checks every consumer and repairs what is wrong.
     *
     * @return whether everything was fine
     */
    public abstract boolean checkConsumers();

    @Scheduled(fixedDelay = 30000, initialDelay = 30000)
    public void checkConsumersTask() {
        if (!checkConsumers()) {
            LOGGER.warn("The consumer check found problems and acted on them.");
        }
    }
}
