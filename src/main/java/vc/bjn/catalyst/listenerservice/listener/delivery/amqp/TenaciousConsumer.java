/*
 * Consumes one RabbitMQ queue: each delivery is acknowledged and forwarded to its DeliveryHandler.
 * The consumer also serves as a ReplyProvider, publishing replies on the exchange it was given.
 * Cancellation and shutdown are reported to TenaciousConsumerManager. The manager's checks read
 * lastDeliveryTime, the cancelled flag and cancelTime through the getters. After onCancelling, new
 * deliveries are put back on the queue instead of being handled.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.listenerservice.listener.delivery.DeliveryHandler;
import vc.bjn.catalyst.listenerservice.listener.delivery.ReplyProvider;

/**
 * Consumer of one command queue: acknowledges each message, hands it to the {@link DeliveryHandler} with its routing
 * key as the topic, and sends the replies on the attending exchange with the reply address as routing key. It tells
 * the {@link TenaciousConsumerManager} when it is cancelled or shut down.
 */
public class TenaciousConsumer extends DefaultConsumer implements ReplyProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(TenaciousConsumer.class);

    private final TenaciousConsumerManager manager;
    private final DeliveryHandler delegate;
    private final String exchangeName;
    private volatile long lastDeliveryTime = System.currentTimeMillis();
    private volatile boolean cancelled;
    private volatile long cancelTime;

    public TenaciousConsumer(Channel channel, TenaciousConsumerManager manager, DeliveryHandler delegate, String exchangeName) {
        super(channel);
        this.manager = manager;
        this.delegate = delegate;
        this.exchangeName = exchangeName;
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        try {
            // Updated before the cancelled check, so even a requeued delivery counts as activity
            // for both this consumer and its handler.
            lastDeliveryTime = System.currentTimeMillis();
            delegate.setLastDeliveryTime(lastDeliveryTime);
            if (cancelled) {
                // multiple=false and requeue=true return just this message to the queue so another
                // consumer can take it; the manager then learns that the cancelled consumer still
                // receives messages.
                getChannel().basicNack(envelope.getDeliveryTag(), false, true);
                manager.notifyCancelledConsumerStillRunning(this, consumerTag);
                return;
            }
            // The message is acknowledged before processing, so one whose handling fails is not
            // delivered again.
            getChannel().basicAck(envelope.getDeliveryTag(), false);
            delegate.processDelivery(consumerTag, envelope.getRoutingKey(), envelope.getDeliveryTag(),
                    properties.getReplyTo(), properties.getCorrelationId(), body);
        } catch (Exception e) {
            // thrown out of here, it would close the channel
            LOGGER.error("Could not process the message with routing key {}", envelope.getRoutingKey(), e);
        }
    }

    @Override
    public void reply(String replyTo, String correlationId, byte[] body) throws IOException {
        if (replyTo == null) {
            LOGGER.debug("No reply address; not replying to {}", correlationId);
            return;
        }
        AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                .correlationId(correlationId)
                .contentType("application/json")
                .build();
        Channel channel = getChannel();
        // Replies may be sent from threads other than the delivery thread, so publishes on the
        // shared channel are serialised here.
        synchronized (channel) {
            channel.basicPublish(exchangeName, replyTo, properties, body);
        }
    }

    @Override
    public void handleCancel(String consumerTag) {
        // A cancel started by the broker and the confirmation of this client's own cancel are
        // reported to the manager in the same way.
        manager.notifyConsumerCancelled(this, consumerTag);
    }

    @Override
    public void handleCancelOk(String consumerTag) {
        manager.notifyConsumerCancelled(this, consumerTag);
    }

    @Override
    public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
        manager.notifyConsumerShutdown(this, consumerTag, sig);
    }

    public long getLastDeliveryTime() {
        return lastDeliveryTime;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public long getCancelTime() {
        return cancelTime;
    }

    /** Marks this consumer as being cancelled. */
    public void onCancelling() {
        // cancelTime is written before the volatile cancelled flag, so a thread that sees
        // cancelled=true also sees the time.
        cancelTime = System.currentTimeMillis();
        cancelled = true;
    }
}
