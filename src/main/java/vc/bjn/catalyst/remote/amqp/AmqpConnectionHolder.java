package vc.bjn.catalyst.remote.amqp;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.impl.recovery.AutorecoveringConnection;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.remote.CloseableResourceHolder;

/**
 * Holds the one AMQP connection of the program. It connects on first use, trying the options of the
 * {@link AmqpConnectionOptionsStrategy} in order and retrying until one works, tells every {@link AmqpEventHandler}
 * bean about shutdown and recovery, and hands out channels (the prototype {@link Channel} bean).
 */
@Component
@Profile("amqp")
public class AmqpConnectionHolder implements CloseableResourceHolder {
    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpConnectionHolder.class);

    private static final long RETRY_INTERVAL = 5000L;
    private static final int CONNECTION_TIMEOUT = 20000;

    @Autowired
    private AmqpConnectionOptionsStrategy optionsStrategy;

    @Autowired
    private ApplicationContext context;

    /**
     * Volatile because isActiveConnection and close read these fields without the lock.
     */
    private volatile Connection connection;
    private volatile boolean closed;

    /**
     * A new channel on the active connection, for each {@code Provider<Channel>.get()}.
     */
    @Bean
    @Scope("prototype")
    @Profile("amqp")
    public Channel amqpChannel() throws IOException {
        return getActiveConnection().createChannel();
    }

    /**
     * @return the connection, connecting first (and waiting until the broker can be reached) when there is none
     */
    public synchronized Connection getActiveConnection() {
        // Loops until connected or closed. An interrupt also ends it, and then null is returned.
        while (connection == null && !closed) {
            try {
                connection = connect();
                // close() does not take the lock, so it can run during connect(); the connection
                // just made is aborted here.
                if (closed) {
                    close();
                }
            } catch (IOException | TimeoutException | EncryptionException e) {
                LOGGER.error("Could not connect to the message broker; trying again in {} ms", RETRY_INTERVAL, e);
                for (AmqpEventHandler handler : eventHandlers()) {
                    handler.onConnectionFailure();
                }
                try {
                    // The sleep holds the monitor, so every other caller of getActiveConnection or
                    // resetConnection waits through it.
                    Thread.sleep(RETRY_INTERVAL);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored for the caller.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Null when closed or interrupted.
        return connection;
    }

    /**
     * @param other a connection, e.g. {@code channel.getConnection()}, which on a recovering channel is the current
     *              underlying connection, not the recovering one
     * @return whether it is the active connection or the one under it
     */
    public boolean isActiveConnection(Connection other) {
        // One read of the volatile field, so both checks see the same connection.
        Connection active = connection;
        return active == other
                || active instanceof AutorecoveringConnection && ((AutorecoveringConnection) active).getDelegate() == other;
    }

    /**
     * Drops the current connection and connects again, asking the strategy for the options anew.
     */
    public synchronized void resetConnection() throws IOException, TimeoutException, EncryptionException {
        Connection old = connection;
        // Cleared before the abort, so handlers reacting to the old connection's shutdown no
        // longer see it as active.
        connection = null;
        if (old != null) {
            LOGGER.info("Aborting connection {}", old);
            old.abort(CONNECTION_TIMEOUT);
        }
        // If this throws, connection stays null and the next getActiveConnection retries.
        connection = connect();
        if (closed) {
            close();
            return;
        }
        for (AmqpEventHandler handler : eventHandlers()) {
            handler.onConnectionReplaced();
        }
    }

    private Connection connect() throws IOException, TimeoutException, EncryptionException {
        // This is thrown when the strategy returns no options.
        IOException lastFailure = new IOException("No AMQP connection options");
        for (AmqpConnectionOptions options : optionsStrategy.getAmqpConnectionOptions()) {
            try {
                // All hostnames of one option are tried as one address list under the client name
                // "listenerservice". The next option is tried only after all of them fail.
                Connection newConnection = newFactory(options).newConnection(
                        Arrays.stream(options.getHostnames()).map(h -> new Address(h, options.getPort())).toArray(Address[]::new),
                        "listenerservice");
                LOGGER.info("Connected to the message broker with {}", options);
                wireEvents(newConnection);
                return newConnection;
            } catch (IOException | TimeoutException e) {
                LOGGER.warn("Could not connect with {}: {}", options, e.toString());
                // A TimeoutException is wrapped. Only the last option's failure reaches the
                // caller.
                lastFailure = e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
        throw lastFailure;
    }

    private ConnectionFactory newFactory(AmqpConnectionOptions options) throws IOException {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setPort(options.getPort());
        factory.setCredentialsProvider(options.getCredentialsProvider());
        // A single flag turns on both connection and topology recovery.
        factory.setAutomaticRecoveryEnabled(options.isEnableRecovery());
        factory.setTopologyRecoveryEnabled(options.isEnableRecovery());
        // Automatic recovery retries every 5 s, the same as the connect loop.
        factory.setNetworkRecoveryInterval(RETRY_INTERVAL);
        factory.setConnectionTimeout(CONNECTION_TIMEOUT);
        if (options.isUseSSL()) {
            try {
                // the default trust store verifies the broker's certificate
                factory.useSslProtocol(SSLContext.getDefault());
            } catch (GeneralSecurityException e) {
                throw new IOException("No TLS context", e);
            }
            // The host name is checked against the certificate, on top of the trust store check.
            factory.enableHostnameVerification();
        }
        return factory;
    }

    private void wireEvents(Connection newConnection) {
        // Handlers are looked up on each event, so handler beans created after connecting are
        // included.
        newConnection.addShutdownListener(cause -> {
            for (AmqpEventHandler handler : eventHandlers()) {
                handler.onConnectionShutdown(cause);
            }
        });
        // Only connections with automatic recovery are Recoverable. Plain ones report shutdowns
        // only.
        if (newConnection instanceof Recoverable) {
            ((Recoverable) newConnection).addRecoveryListener(new RecoveryListener() {
                @Override
                public void handleRecovery(Recoverable recoverable) {
                    for (AmqpEventHandler handler : eventHandlers()) {
                        handler.onRecovery();
                    }
                }

                @Override
                public void handleRecoveryStarted(Recoverable recoverable) {
                    for (AmqpEventHandler handler : eventHandlers()) {
                        handler.onRecoveryStarted();
                    }
                }
            });
        }
    }

    private Collection<AmqpEventHandler> eventHandlers() {
        return context.getBeansOfType(AmqpEventHandler.class).values();
    }

    @Override
    public void close() {
        // This is set first so that a connect in progress aborts its result and the retry loop
        // stops.
        closed = true;
        Connection current = connection;
        connection = null;
        if (current != null) {
            LOGGER.info("Closing the message broker connection");
            // abort, unlike close, throws no exception and waits at most 20 s.
            current.abort(CONNECTION_TIMEOUT);
        }
    }
}
