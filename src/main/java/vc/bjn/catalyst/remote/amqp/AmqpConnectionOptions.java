package vc.bjn.catalyst.remote.amqp;

import com.rabbitmq.client.impl.CredentialsProvider;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One way to connect to the AMQP broker: hosts, port, TLS, credentials and whether the client recovers by itself.
 */
@Data
@Accessors(chain = true)
public class AmqpConnectionOptions {
    private String[] hostnames;
    private int port;
    private boolean useSSL;
    private boolean enableRecovery;
    @ToString.Exclude
    private CredentialsProvider credentialsProvider;
}
