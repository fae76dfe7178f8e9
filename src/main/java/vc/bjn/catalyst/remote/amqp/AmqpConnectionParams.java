package vc.bjn.catalyst.remote.amqp;

import java.util.UUID;

/**
 * Names shared with Relay on the message broker.
 */
public final class AmqpConnectionParams {

    private static final int MAX_TAG_LENGTH = 255;

    private AmqpConnectionParams() {
    }

    /**
     * @param enterprise the enterprise name (amqp.username)
     * @return the topic exchange, declared by Relay, on which commands arrive and replies go: {@code <enterprise>.attending}
     */
    public static String attendingExchangeForEnterprise(String enterprise) {
        return enterprise + ".attending";
    }

    /**
     * @return a consumer tag unique on the connection, naming the queue and the consumer class, at most 255 characters
     */
    public static String generateConsumerTag(Object consumer, String queueName) {
        String tag = queueName + "." + consumer.getClass().getSimpleName() + "." + UUID.randomUUID();
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(tag.length() - MAX_TAG_LENGTH) : tag;
    }
}
