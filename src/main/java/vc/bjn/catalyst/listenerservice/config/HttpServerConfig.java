/*
 * Builds the Grizzly HTTP server bean. A keystore loaded from the classpath becomes one SSL engine
 * configuration shared by all listeners, and every injected handler, plus the optional
 * wire-logging probe, is registered on the server configuration. The server is then started, and
 * one network listener is added per HttpListenerSettings entry. Ports whose listener comes up are
 * recorded in a set that getSuccessfulListeningPorts exposes read-only, while bind and socket
 * failures are logged with guidance instead of thrown. Once the server bean exists, switchUser,
 * which takes it as an argument, can move the process to the runas.user account, so port binding
 * happens before that switch.
 */
package vc.bjn.catalyst.listenerservice.config;

import com.google.common.io.Resources;

import java.io.IOException;
import java.net.BindException;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.glassfish.grizzly.http.KeepAlive;
import org.glassfish.grizzly.http.server.AddOn;
import org.glassfish.grizzly.http.server.HttpHandlerRegistration;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.http.server.ServerConfiguration;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.grizzly.threadpool.ThreadPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.config.Timeouts;
import vc.bjn.catalyst.crypto.Enigmafy;
import vc.bjn.catalyst.listenerservice.remote.http.handlers.HttpHandlerBean;
import vc.bjn.catalyst.listenerservice.remote.http.logging.SLF4JGrizzlyWireProbe;
import vc.bjn.catalyst.listenerservice.service.userswitcher.UserSwitcherException;
import vc.bjn.catalyst.listenerservice.service.userswitcher.UserSwitcherService;

/**
 * Only active under the default, setup or code-receive profiles; under any other profile set no
 * HTTP server bean is created.
 */
@Configuration
@Profile({Profiles.DEFAULT, Profiles.SETUP, Profiles.CODE_RECEIVE})
public class HttpServerConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpServerConfig.class);
    // Classpath resource name read through Guava Resources; if the resource is absent, getResource
    // throws and httpServer fails before any listener exists.
    private static final String KEYSTORE_FILENAME = "httpserver.jks";
    // Passed through Enigmafy.undo in httpServer to produce the key password set on the SSL
    // context configurator.
    private static final String MYSTERY =
        "WidFZVpvATAtJB1EJggaDkQmMRcGIzxRLjIpan5ed1JwM0YtKnBTZx1ULEpFImRsa0VMP3VeNC9ZV0QcFgUrMg==";

    // Optional injection, so this stays null when no AddOn beans exist, which is why httpServer
    // null-checks it; the same add-on instances are registered on every listener.
    @Autowired(required = false)
    private List<AddOn> httpAddOns;

    // Optional injection, null when no HttpHandlerBean exists; each handler is registered under
    // the URL pattern returned by its own getMapping.
    @Autowired(required = false)
    private List<HttpHandlerBean> httpHandlers;

    @Autowired
    private UserSwitcherService userSwitcherService;

    // Filled by httpServer with each port whose listener was running right after addListener; as a
    // set, a port listed twice in the settings counts once.
    private final Set<Integer> successfulListeningPorts = new HashSet<>();

    /**
     * Settings for a single HTTP network listener.
     */
    public static class HttpListenerSettings {
        private int port;
        private boolean secure;
        private String name;
        /**
         * Bind address handed to the NetworkListener constructor together with the name and port.
         */
        private String host;

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public boolean isSecure() {
            return secure;
        }

        public void setSecure(boolean secure) {
            this.secure = secure;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }
    }

    // Spring calls shutdown when the context closes, stopping the server and its listeners;
    // listeners are created and added in the order of settingsList.
    @Bean(destroyMethod = "shutdown")
    public HttpServer httpServer(List<HttpListenerSettings> settingsList) throws IOException {
        HttpServer server = new HttpServer();
        ServerConfiguration config = server.getServerConfiguration();
        config.setName("Web Request Service");
        // Fifteen seconds matches the transaction and upload timeouts set on each listener below.
        config.setSessionTimeoutSeconds(15);

        final SSLContextConfigurator sslContextConfigurator = new SSLContextConfigurator();
        // The whole keystore is read into memory as bytes rather than referenced by file path.
        sslContextConfigurator.setKeyStoreBytes(Resources.asByteSource(Resources.getResource(KEYSTORE_FILENAME)).read());
        sslContextConfigurator.setKeyPass(Enigmafy.undo(MYSTERY));
        // The flags mean server mode with no client certificate needed or wanted; this one
        // configurator is set on every listener whatever its secure flag.
        SSLEngineConfigurator sslEngineConfigurator =
            new SSLEngineConfigurator(sslContextConfigurator.createSSLContext(), false, false, false);

        if (httpHandlers != null) {
            for (final HttpHandlerBean httpHandler : httpHandlers) {
                // registered with an empty context path so each handler matches on its URL pattern alone
                config.addHttpHandler(httpHandler,
                    HttpHandlerRegistration.builder().contextPath("").urlPattern(httpHandler.getMapping()).build());
                LOGGER.trace("registered HTTP handler {}", httpHandler.getClass().getSimpleName());
            }
        }

        // wire logging probe is only attached when enabled
        if (SLF4JGrizzlyWireProbe.isEnabled()) {
            config.getMonitoringConfig().getHttpConfig().addProbes(new SLF4JGrizzlyWireProbe());
        }

        // Started before any listener is added, so each addListener call below configures and
        // tries to start its listener at once, and a listener that fails to bind is left not
        // started rather than throwing here.
        server.start();
        for (HttpListenerSettings settings : settingsList) {
            int desiredListeningPort = settings.getPort();
            // The Integer port is taken from settings unboxed and reboxed through the
            // package-private factory method.
            NetworkListener networkListener = createNetworkListener(desiredListeningPort, settings.getHost(), settings.getName());
            networkListener.setSecure(settings.isSecure());
            // Chunked transfer encoding is disabled.
            networkListener.setChunkingEnabled(false);
            networkListener.setSSLEngineConfig(sslEngineConfigurator);
            networkListener.setTransactionTimeout(15);
            networkListener.setUploadTimeout(15);
            // Server socket SO timeout comes from the shared Timeouts constant, not from the
            // settings entry.
            networkListener.getTransport().setServerSocketSoTimeout(Timeouts.SLEEPER_CELL_HTTP_SERVER);

            if (httpAddOns != null) {
                for (AddOn addOn : httpAddOns) {
                    networkListener.registerAddOn(addOn);
                }
            }
            server.addListener(networkListener);
            if (!networkListener.isStarted()) {
                LOGGER.warn("Pseudo Exchange Web Services are unable to listen on port {}.", desiredListeningPort);
                LOGGER.warn("Relay may not be able to push scheduled meetings to Polycom endpoints.");
                // Port 443 gets an extra warning because this endpoint series needs that exact
                // port for calendar sync.
                if (desiredListeningPort == 443) {
                    LOGGER.warn("Specifically, Polycom RealPresence Group series endpoints require port 443 for calendar synchronization.");
                }
                try {
                    // Starting again here surfaces the bind error as an exception so its type can
                    // choose the advice below; the port is recorded in successfulListeningPorts
                    // only in the branch where the listener was already running.
                    networkListener.start();
                } catch (BindException e) {
                    LOGGER.warn("Port {} is already in use by another program on this computer.", desiredListeningPort);
                    LOGGER.warn(
                        "Try shutting down the other program on this computer that is listening on port {}, then restart the Listener Service.",
                        desiredListeningPort);
                } catch (SocketException e) {
                    // Matched on the exact message text, as produced when binding a port below
                    // 1024 without root on Unix-like systems; any other socket error is logged as
                    // an error with its stack trace, since e is the last argument.
                    if ("Permission denied".equals(e.getMessage())) {
                        LOGGER.warn("Port {} is a privileged port on *nix, and the Listener Service was not started as root.",
                            desiredListeningPort);
                        LOGGER.warn("Ensure you are starting the Listener Service as the root user.");
                        LOGGER.warn(
                            "If you don't want the Listener Service to continue running as root after binding to this port, run Java with the additional runas.user property, e.g. java -Drunas.user=nobody -jar listenerservice-jar-with-dependencies.jar");
                        LOGGER.warn(
                            "If you don't have permissions or don't wish to start the Listener Service as root, you can ask your administrator to add an iptables or ipchains rule which "
                                + "forwards port {} to a non-privileged Listener Service port like 8443.", desiredListeningPort);
                    } else {
                        LOGGER.error("Encountered a socket exception while binding to port {}.", desiredListeningPort, e);
                    }
                }
            } else {
                LOGGER.trace("Pseudo Exchange Web Services listening on port {}", desiredListeningPort);
                // Only ports in this branch count as successes; a duplicate port just re-adds the
                // same entry.
                successfulListeningPorts.add(desiredListeningPort);
                // dump the timeout-related settings of the listener at trace level
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("session timeout = {}s", server.getServerConfiguration().getSessionTimeoutSeconds());
                    LOGGER.trace("transaction timeout = {}s", networkListener.getTransactionTimeout());
                    LOGGER.trace("upload timeout = {}s", networkListener.getUploadTimeout());
                    KeepAlive keepAlive = networkListener.getKeepAlive();
                    if (keepAlive != null) {
                        LOGGER.trace("keepalive: timeout = {}s, max requests = {}", keepAlive.getIdleTimeoutInSeconds(),
                            keepAlive.getMaxRequestsCount());
                    } else {
                        LOGGER.trace("keepalive: disabled");
                    }

                    ThreadPoolConfig workerThreadPoolConfig = networkListener.getTransport().getWorkerThreadPoolConfig();
                    LOGGER.trace("worker pool core size = {} threads", workerThreadPoolConfig.getCorePoolSize());
                    LOGGER.trace("worker pool max size = {} threads", workerThreadPoolConfig.getMaxPoolSize());
                    LOGGER.trace("worker pool queue limit = {} threads", workerThreadPoolConfig.getQueueLimit());
                    LOGGER.trace("worker pool keep-alive = {}s", workerThreadPoolConfig.getKeepAliveTime(TimeUnit.SECONDS));
                    LOGGER.trace("worker pool transaction timeout = {}s", workerThreadPoolConfig.getTransactionTimeout(TimeUnit.SECONDS));

                    ThreadPoolConfig kernelThreadPoolConfig = networkListener.getTransport().getKernelThreadPoolConfig();
                    LOGGER.trace("kernel pool core size = {} threads", kernelThreadPoolConfig.getCorePoolSize());
                    LOGGER.trace("kernel pool max size = {} threads", kernelThreadPoolConfig.getMaxPoolSize());
                    LOGGER.trace("kernel pool queue limit = {} threads", kernelThreadPoolConfig.getQueueLimit());
                    LOGGER.trace("kernel pool keep-alive = {}s", kernelThreadPoolConfig.getKeepAliveTime(TimeUnit.SECONDS));
                    LOGGER.trace("kernel pool transaction timeout = {}s", kernelThreadPoolConfig.getTransactionTimeout(TimeUnit.SECONDS));

                    LOGGER.trace("connection timeout = {}ms", networkListener.getTransport().getConnectionTimeout());
                    LOGGER.trace("read timeout = {}s", networkListener.getTransport().getReadTimeout(TimeUnit.SECONDS));
                    LOGGER.trace("write timeout = {}s", networkListener.getTransport().getWriteTimeout(TimeUnit.SECONDS));

                    LOGGER.trace("server socket SO timeout = {}ms", networkListener.getTransport().getServerSocketSoTimeout());
                    LOGGER.trace("client socket SO timeout = {}ms", networkListener.getTransport().getClientSocketSoTimeout());
                }
            }
        }

        // True when every listener failed or settingsList was empty; the server is still returned
        // and left running, with no exception.
        if (successfulListeningPorts.isEmpty()) {
            LOGGER.error("Unable to listen for HTTP requests on any port.");
            LOGGER.error("Relay will not be able to push scheduled meetings to Polycom endpoints.");
        }

        return server;
    }

    // Spring calls this injection method with the server bean, so the server and its port bindings
    // exist before the process drops to runas.user; the parameter is otherwise unused.
    @Autowired
    private void switchUser(HttpServer httpServer) {
        // An absent, empty or whitespace-only property skips switching entirely.
        final String username = System.getProperty("runas.user");
        if (StringUtils.hasText(username)) {
            try {
                userSwitcherService.getUser(username).switchToWithPrimaryGroup();
            } catch (UserSwitcherException e) {
                // On failure the process keeps running as the original user.name, which is logged
                // along with the requested user and the exception.
                String oldUsername = System.getProperty("user.name");
                LOGGER.warn("Failed to switch user of Listener Service Java process from {} to {}, will continue running as {}.", oldUsername,
                        username, oldUsername, e);
            } catch (UnsupportedOperationException e) {
                // user switching not available; keep running as the current user
            }
        }
    }

    // Returns a read-only view, so ports added later by httpServer show through but callers cannot
    // modify the set.
    public Set<Integer> getSuccessfulListeningPorts() {
        return Collections.unmodifiableSet(successfulListeningPorts);
    }

    // Package-private factory overridable in a subclass; note the constructor takes name, host and
    // port in that order, unlike this method's parameters.
    NetworkListener createNetworkListener(Integer desiredListeningPort, String host, String name) {
        return new NetworkListener(name, host, desiredListeningPort);
    }

}
