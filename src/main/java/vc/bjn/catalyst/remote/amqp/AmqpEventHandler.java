package vc.bjn.catalyst.remote.amqp;

import com.rabbitmq.client.ShutdownSignalException;

/**
 * Receives the events of the AMQP connection held by {@link AmqpConnectionHolder}. Every bean implementing this
 * interface is told about them.
 */
public interface AmqpEventHandler {

    /** None of the connection options could be connected. */
    void onConnectionFailure();

    /** The client's automatic recovery has restored the connection. */
    void onRecovery();

    /** The connection was reset and a new one is in place. */
    void onConnectionReplaced();

    /** The connection was shut down, by the broker or by this side. */
    void onConnectionShutdown(ShutdownSignalException cause);

    /** The client's automatic recovery has begun. */
    void onRecoveryStarted();
}
