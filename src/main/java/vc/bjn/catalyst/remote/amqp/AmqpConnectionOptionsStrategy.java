package vc.bjn.catalyst.remote.amqp;

/**
 * Supplies the ways to connect to the AMQP broker, in order of preference.
 */
public interface AmqpConnectionOptionsStrategy {

    /**
     * @return the connection options, best first; asked again on every (re)connect.
     */
    AmqpConnectionOptions[] getAmqpConnectionOptions();
}
