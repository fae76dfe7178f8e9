package vc.bjn.catalyst.data.entity;

import lombok.Data;

/**
 * Where a Listener Service reaches the messaging server, as Relay tells it.
 */
@Data
public class MessagingNetConfig {
    private Amqp amqp;

    /**
     * The AMQP broker's address.
     */
    @Data
    public static class Amqp {
        private String hostname;
        private int port;
    }
}
