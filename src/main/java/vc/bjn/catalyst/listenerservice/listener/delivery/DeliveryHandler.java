package vc.bjn.catalyst.listenerservice.listener.delivery;

import lombok.Getter;
import lombok.Setter;

/**
 * Carries out the commands delivered by one consumer, and remembers that consumer's tag, the way to reply and the
 * time of the last delivery.
 */
@Getter
@Setter
public abstract class DeliveryHandler {

    private volatile ReplyProvider replyProvider;
    private volatile String consumerTag;
    private volatile long lastDeliveryTime = System.currentTimeMillis();

    /**
     * Handles one delivered command.
     *
     * @param topic the routing key of the message, {@code <enterprise>$<listenerServiceId>.<command>}
     */
    public abstract void processDelivery(String consumerTag, String topic, long deliveryTag, String replyTo,
            String correlationId, byte[] body);

    /** Called every minute. */
    public abstract void heartbeat();
}
