/*
 * Keeps a STOMP-over-WebSocket session with the broker and feeds its messages to per-topic
 * delivery handlers. listen creates one ListenerDeliveryHandler per topic, sets up the scheduler
 * and the STOMP client, and starts the first connect. Each connect is one attempt with its own
 * SessionHandler, numbered by generation. Once connected, the handler subscribes every topic and
 * stores the session in the shared session field that reply, isHealthy and close read. Errors and
 * transport failures schedule a single new connect through reconnectPending; callbacks from older
 * attempts are ignored, and closed stops any further attempt.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.messaging.simp.stomp.ConnectionHandlingStompSession;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandler;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import vc.bjn.catalyst.config.Timeouts;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.credentials.CredentialsManager;
import vc.bjn.catalyst.listenerservice.handler.Handlers;
import vc.bjn.catalyst.listenerservice.listener.AbstractListener;
import vc.bjn.catalyst.listenerservice.listener.delivery.DeliveryHandler;
import vc.bjn.catalyst.listenerservice.listener.delivery.ListenerDeliveryHandler;
import vc.bjn.catalyst.storm.client.GeneratedStormClientException;

/**
 * Listens for Relay's commands over STOMP on a WebSocket (RabbitMQ's Web-STOMP, {@code ws[s]://host:webstomp.port/ws})
 * from the WebSocket client {@link CustomContainerProvider} makes. The host is the broker Relay names
 * (MessagingNetConfig), else {@code amqp.host}, taken in turn after a failed attempt; {@code amqp.ssl} chooses wss.
 * Each topic is a subscription to {@code /exchange/<e>.attending/<topic>} with client acks; a message goes to the
 * topic's {@link ListenerDeliveryHandler} with its routing key, and the reply is sent to
 * {@code /exchange/<e>.attending/<reply-to>} with the same correlation-id. When the WebSocket drops, or the broker
 * refuses the login, it connects again after {@link Timeouts#WEBSTOMP_SESSION} ms and subscribes again.
 */
@Component
@Profile("webstomp")
public class WebStompListener extends AbstractListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(WebStompListener.class);

    /** The path of RabbitMQ's Web-STOMP endpoint. */
    private static final String PATH = "/ws";
    /** How RabbitMQ's STOMP shows an AMQP reply_to that is not a destination. */
    private static final String REPLY_QUEUE_PREFIX = "/reply-queue/";

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private Handlers handlers;

    @Autowired
    private CredentialsManager credentialsManager;

    @Value("${amqp.host:relay.messaging.example}")
    private String amqpHost;

    @Value("${webstomp.port:15674}")
    private int webstompPort;

    @Value("${amqp.ssl:true}")
    private boolean amqpSSL;

    /**
     * A LinkedHashMap, so topics are subscribed in the order listen received them; it is filled in
     * listen before the first connect.
     */
    private final Map<String, DeliveryHandler> deliveryHandlers = new LinkedHashMap<>();
    private final ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
    /**
     * Counts the connection attempts; each SessionHandler keeps its own number, and only the
     * handler of the latest attempt may schedule a reconnect.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * True from the first reconnect request until connect runs, so several error callbacks from
     * one session lead to a single scheduled connect.
     */
    private final AtomicBoolean reconnectPending = new AtomicBoolean();
    /**
     * Chooses the host by failedAttempts % hosts.size(); it grows only for attempts that never
     * connected.
     */
    private volatile int failedAttempts;
    private volatile boolean closed;
    private volatile StompSession session;
    private WebSocketStompClient stompClient;

    @Override
    protected String getEnterpriseName() {
        // The enterprise name is taken to be the AMQP user name.
        return amqpUsername;
    }

    @Override
    protected void listen(String... topics) {
        // Cleared first, so calling listen again replaces the topic set instead of adding to it.
        deliveryHandlers.clear();
        for (String topic : topics) {
            DeliveryHandler deliveryHandler = new ListenerDeliveryHandler(topic, objectMapper, handlers);
            // Replies for every topic go through this listener's current session, not through the
            // session that delivered the message.
            deliveryHandler.setReplyProvider(this::reply);
            deliveryHandlers.put(topic, deliveryHandler);
        }
        scheduler.setThreadNamePrefix("webstomp-");
        scheduler.setDaemon(true);
        scheduler.initialize();
        // The subclass hands each new session to its SessionHandler as soon as it is created,
        // before any frame arrives, so handleFrame, which gets no session argument, can still
        // disconnect it.
        stompClient = new WebSocketStompClient(new StandardWebSocketClient(new CustomContainerProvider().getContainer())) {
            @Override
            protected ConnectionHandlingStompSession createSession(StompHeaders headers, StompSessionHandler handler) {
                ConnectionHandlingStompSession stompSession = super.createSession(headers, handler);
                ((SessionHandler) handler).stompSession = stompSession;
                return stompSession;
            }
        };
        stompClient.setTaskScheduler(scheduler);
        // Heartbeats in both directions use WEBSTOMP_SESSION ms, the same value as the reconnect
        // delay.
        stompClient.setDefaultHeartbeat(new long[] {Timeouts.WEBSTOMP_SESSION, Timeouts.WEBSTOMP_SESSION});
        // Integer.MAX_VALUE lifts the client's size limit on inbound STOMP messages.
        stompClient.setInboundMessageSizeLimit(Integer.MAX_VALUE);
        connect();
    }

    private void connect() {
        // Cleared first, so any failure of this attempt can schedule the next one.
        reconnectPending.set(false);
        // A reconnect already scheduled when close runs does nothing.
        if (closed) {
            return;
        }
        // The list is rebuilt on every attempt: Relay's broker when MessagingNetConfig can be
        // read, then amqpHost. With both present, failedAttempts 0 picks Relay's broker, 1 picks
        // amqpHost and 2 picks Relay's broker again; when the config can't be read, every attempt
        // uses amqpHost.
        List<String> hosts = new ArrayList<>(2);
        try {
            hosts.add(getMessagingNetConfig().getAmqp().getHostname());
        } catch (GeneratedStormClientException e) {
            LOGGER.warn("I wasn't able to retrieve MessagingNetConfig, using defaults instead.");
        }
        hosts.add(amqpHost);
        String uri = (amqpSSL ? "wss://" : "ws://") + hosts.get(failedAttempts % hosts.size()) + ":" + webstompPort + PATH;
        StompHeaders connectHeaders = new StompHeaders();
        connectHeaders.setLogin(credentialsManager.getMessagingUsername());
        try {
            // If decryption fails, the passcode stays unset and the connect still goes ahead.
            connectHeaders.setPasscode(credentialsManager.getMessagingPassword());
        } catch (EncryptionException e) {
            LOGGER.error("Unable to decrypt messaging password. Messaging connection will fail.");
        }
        LOGGER.info("Connecting to {}", uri);
        // Each attempt gets a new generation number, which stops the callbacks of earlier sessions
        // from reconnecting.
        stompClient.connect(uri, new WebSocketHttpHeaders(), connectHeaders, new SessionHandler(generation.incrementAndGet()));
    }

    private void reply(String replyTo, String correlationId, byte[] body) throws IOException {
        if (replyTo == null) {
            LOGGER.debug("No reply address; not replying to {}", correlationId);
            return;
        }
        // Read once into a local, so the check and the send use the same session even if a
        // reconnect replaces the field.
        StompSession current = session;
        if (current == null || !current.isConnected()) {
            // Throws instead of dropping the reply, so the caller sees that it was not sent.
            throw new IOException("Not connected to the broker; no reply to " + correlationId);
        }
        StompHeaders headers = new StompHeaders();
        // The reply-queue prefix is removed when present: "/reply-queue/abc" goes to "/exchange/"
        // + getExchangeName() + "/abc", and a plain "abc" is used as it is.
        headers.setDestination("/exchange/" + getExchangeName() + "/" + StringUtils.removeStart(replyTo, REPLY_QUEUE_PREFIX));
        // The correlation-id of the command is echoed back so the caller can match the reply to
        // it.
        headers.set("correlation-id", correlationId);
        headers.setContentType(MimeTypeUtils.APPLICATION_JSON);
        current.send(headers, body);
    }

    @Override
    protected void heartbeat() {
        // Passes the heartbeat on to each topic's handler.
        for (DeliveryHandler h : deliveryHandlers.values()) {
            h.heartbeat();
        }
    }

    @Override
    public boolean isHealthy() {
        StompSession current = session;
        return current != null && current.isConnected();
    }

    @PreDestroy
    public void close() {
        // Set before disconnecting, so callbacks caused by the disconnect can't schedule a new
        // connection.
        closed = true;
        StompSession current = session;
        if (current != null && current.isConnected()) {
            current.disconnect();
        }
        scheduler.shutdown();
    }

    /** One connection attempt: subscribes once connected, and connects again once the connection is lost. */
    private final class SessionHandler extends StompSessionHandlerAdapter {
        private final int attempt;
        private volatile boolean connected;
        private volatile StompSession stompSession;

        SessionHandler(int attempt) {
            this.attempt = attempt;
        }

        @Override
        public void afterConnected(StompSession stompSession, StompHeaders connectedHeaders) {
            // Marks that this attempt reached the broker, so losing the connection later doesn't
            // count as a failed attempt when choosing the host.
            connected = true;
            for (Map.Entry<String, DeliveryHandler> entry : deliveryHandlers.entrySet()) {
                StompHeaders headers = new StompHeaders();
                headers.setDestination("/exchange/" + getExchangeName() + "/" + entry.getKey());
                // client-individual acks: each message is acknowledged on its own by its
                // TopicHandler.
                headers.setAck("client-individual");
                stompSession.subscribe(headers, new TopicHandler(stompSession, entry.getValue()));
                LOGGER.info("Listening for STOMP messages from topic {}", entry.getKey());
            }
            // Stored only after every subscription is made, so reply and isHealthy see the session
            // only once it is listening.
            session = stompSession;
        }

        @Override
        public Type getPayloadType(StompHeaders headers) {
            // The payload of an ERROR frame arrives as raw bytes, which handleFrame logs as UTF-8
            // text.
            return byte[].class;
        }

        /** An ERROR frame: the broker refused the login or a subscription, and the session is over. */
        @Override
        public void handleFrame(StompHeaders headers, Object payload) {
            LOGGER.error("STOMP error from the broker: {} {}", headers.getFirst("message"),
                    new String((byte[]) payload, StandardCharsets.UTF_8));
            // Uses the session captured in createSession, since this callback has no session
            // argument.
            stompSession.disconnect();
            connectAgain("STOMP error");
        }

        @Override
        public void handleException(StompSession stompSession, StompCommand command, StompHeaders headers, byte[] payload,
                Throwable exception) {
            // Only logs; no reconnect is scheduled from here.
            LOGGER.error("Could not handle the STOMP {} frame {}", command, headers, exception);
        }

        @Override
        public void handleTransportError(StompSession stompSession, Throwable exception) {
            connectAgain(exception.toString());
        }

        private void connectAgain(String reason) {
            // Stops when a newer attempt exists, when the listener is closed, or when a reconnect
            // is already pending. compareAndSet comes last, so the flag is set only when the other
            // checks pass.
            if (attempt != generation.get() || closed || !reconnectPending.compareAndSet(false, true)) {
                return;
            }
            // Example: an attempt refused before connecting raises failedAttempts from 0 to 1, so
            // the next connect tries the second host.
            if (!connected) {
                failedAttempts++;
            }
            LOGGER.warn("No STOMP session with the broker ({}); connecting again in {} ms", reason, Timeouts.WEBSTOMP_SESSION);
            // Runs on the same scheduler as the STOMP heartbeats.
            scheduler.schedule(WebStompListener.this::connect,
                    new Date(System.currentTimeMillis() + Timeouts.WEBSTOMP_SESSION));
        }
    }

    /** Acknowledges each message of one subscription and hands it to the topic's handler. */
    private static final class TopicHandler implements StompFrameHandler {
        private final StompSession stompSession;
        private final DeliveryHandler deliveryHandler;

        TopicHandler(StompSession stompSession, DeliveryHandler deliveryHandler) {
            this.stompSession = stompSession;
            this.deliveryHandler = deliveryHandler;
        }

        @Override
        public Type getPayloadType(StompHeaders headers) {
            return byte[].class;
        }

        @Override
        public void handleFrame(StompHeaders headers, Object payload) {
            String destination = headers.getDestination();
            try {
                deliveryHandler.setLastDeliveryTime(System.currentTimeMillis());
                // Acknowledges with the ack header when the broker sends one, otherwise with the
                // message id. true sends ACK, not NACK. The ack happens before processing, so a
                // message whose handling fails is not delivered again.
                stompSession.acknowledge(headers.getAck() != null ? headers.getAck() : headers.getMessageId(), true);
                // The topic is the part of the destination after the last '/', e.g.
                // "/exchange/x/ent$id.dial" gives "ent$id.dial". The subscription id serves as the
                // consumer tag, and the delivery tag is 0 because STOMP has none.
                deliveryHandler.processDelivery(headers.getSubscription(),
                        destination.substring(destination.lastIndexOf('/') + 1), 0, headers.getFirst("reply-to"),
                        headers.getFirst("correlation-id"), (byte[]) payload);
            } catch (Exception e) {
                LOGGER.error("Could not process the message to {}", destination, e);
            }
        }
    }
}
