/* Stand-in for Relay's side of the message broker: declares the attending exchange, sends commands, prints replies. */
package standin;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DeliverCallback;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for Relay's side of the message broker (DESIGN.md "Messaging contract"): declares (durable) the enterprise's
 * attending topic exchange {@code <e>.attending} as Relay does, publishes a command on {@code <e>$<target>.<command>}
 * with reply_to and correlation_id, and waits for the reply, which the listener publishes on the attending exchange
 * with routing key = reply_to. The broker is the real RabbitMQ on 127.0.0.1.
 * Run: main(AMQP_PORT ENTERPRISE PASSWORD [TARGET.COMMAND [JSON_BODY [TIMEOUT_SECONDS]]]), e.g.
 * {@code 5672 acme secret ls-1.getCallState '{"endpoint":{...}}'}; without a command it only declares the exchange.
 */
public class CommandSender implements AutoCloseable {

    private final Connection connection;
    private final Channel channel;
    private final String enterprise;
    private final String replyQueue;
    private final BlockingQueue<String> replies = new ArrayBlockingQueue<>(1000);

    public CommandSender(int port, String enterprise, String password) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setPort(port);
        factory.setUsername(enterprise);
        factory.setPassword(password);
        this.enterprise = enterprise;
        connection = factory.newConnection("command-sender");
        channel = connection.createChannel();
        channel.exchangeDeclare(exchange(), "topic", true);
        replyQueue = channel.queueDeclare("reply." + UUID.randomUUID(), false, true, true, null).getQueue();
        channel.queueBind(replyQueue, exchange(), replyQueue);
        DeliverCallback onReply = (tag, message) -> replies.add(message.getProperties().getCorrelationId() + " "
                + new String(message.getBody(), StandardCharsets.UTF_8));
        channel.basicConsume(replyQueue, true, onReply, tag -> { });
    }

    public static void main(String[] args) throws Exception {
        try (CommandSender sender = new CommandSender(Integer.parseInt(args[0]), args[1], args[2])) {
            System.out.println("Declared topic exchange " + sender.exchange());
            if (args.length > 3) {
                String correlationId = sender.send(args[3], args.length > 4 ? args[4] : "{}");
                String reply = sender.reply(args.length > 5 ? Integer.parseInt(args[5]) * 1000L : 30000L);
                System.out.println(reply == null ? "No reply to " + correlationId : "Reply " + reply);
            }
        }
    }

    public String exchange() {
        return enterprise + ".attending";
    }

    /** Publishes the body on {@code <e>$<targetAndCommand>}; returns the correlation id. */
    public String send(String targetAndCommand, String body) throws Exception {
        String correlationId = UUID.randomUUID().toString();
        AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                .replyTo(replyQueue).correlationId(correlationId).contentType("application/json").build();
        channel.basicPublish(exchange(), enterprise + "$" + targetAndCommand, properties, body.getBytes(StandardCharsets.UTF_8));
        return correlationId;
    }

    /** The next reply as "correlationId body", or null after the timeout. */
    public String reply(long timeoutMillis) throws InterruptedException {
        return replies.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws Exception {
        connection.abort();
    }
}
