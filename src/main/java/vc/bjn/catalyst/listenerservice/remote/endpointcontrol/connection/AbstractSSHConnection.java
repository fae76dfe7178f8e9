/*
 * Base for endpoint connections over SSH using JSch: open builds a password-authenticated session,
 * optionally through an HTTP proxy, and subclasses send requests over the shared session field in
 * call. Each instance holds at most one session and the endpoint it belongs to; open first
 * disconnects a session that is still connected, and close clears both fields. JSch failures are
 * mapped to the service's authentication, timeout or unreachable exceptions. A static block routes
 * JSch's global logger to slf4j at trace level, and a process-wide counter hands out request ids
 * that tie together log lines.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.config.Timeouts;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

public abstract class AbstractSSHConnection implements EndpointConnection {

    private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(AbstractSSHConnection.class);
    /**
     * Static, so ids are unique across every instance and subclass in the process.
     */
    private static final AtomicLong REQUEST_COUNTER = new AtomicLong();

    static {
        JSch.setLogger(new Logger() {
            private final org.slf4j.Logger LOGGER = LoggerFactory.getLogger("com.jcraft.jsch");
            @Override
            public boolean isEnabled(int i) {
                // Reports every level as enabled so JSch passes all of its messages; whether they
                // appear depends only on the trace level of the "com.jcraft.jsch" logger.
                return true;
            }

            @Override
            public void log(int i, String s) {
                LOGGER.trace(s);
            }
        });
    }

    protected Session session;
    protected Endpoint endpoint;

    @Autowired
    private PasswordDecryptionService decrypter;

    @Value("${proxy.uri:}")
    private URI proxyUri;

    @Value("${proxy.dispatchers:false}")
    private boolean shouldProxyDispatchers;

    @Override
    public String open(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {

        // A null port falls back to the control protocol's default control port.
        Integer port = endpoint.getPort();
        if (port == null) {
            port = endpoint.getControlProtocol().getDefaultControlPort();
        }

        JSch client = createClient();

        // setConfig is static, so this turns off host key verification for every JSch session
        // created afterwards, not just this one.
        JSch.setConfig("StrictHostKeyChecking", "no");

        try {

            // Reusing an instance disconnects the previous session before the field is
            // overwritten, so that session is not left open.
            if (session != null && session.isConnected()) {
                LOGGER.warn("Last session was still connected; closing it!");
                session.disconnect();
            }

            session = client.getSession(endpoint.getUsername(), endpoint.getIpAddress().getHostAddress(), port);
            configureProxy(session);
            session.setPassword(decrypter.decryptPassword(endpoint));
            LOGGER.debug("Connecting to {}:{}...", endpoint.getIpAddress().getHostAddress(), port);

            // The custom factory applies the SSH client timeout both to the TCP connect and,
            // through setSoTimeout, to every read; with the default of zero, a silent endpoint
            // would block a read indefinitely.
            session.setSocketFactory(new SocketFactory() {
                @Override
                public OutputStream getOutputStream(Socket socket) throws IOException {
                    return socket.getOutputStream();
                }

                @Override
                public InputStream getInputStream(Socket socket) throws IOException {
                    return socket.getInputStream();
                }

                @Override
                public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
                    Socket socket = new Socket();
                    socket.setSoTimeout(Timeouts.SLEEPER_CELL_SSH_CLIENT);
                    socket.connect(new InetSocketAddress(host, port), Timeouts.SLEEPER_CELL_SSH_CLIENT);
                    return socket;
                }
            });
            session.connect(Timeouts.SLEEPER_CELL_SSH_CLIENT);
            LOGGER.debug("connected");

            // The endpoint is recorded only after connect succeeds; subclasses pass it into the
            // exceptions they throw.
            this.endpoint = endpoint;
            return null;

        } catch (JSchException e) {

            String fauxConnectionCommand = "ssh " + session.getUserName() + "@" + session.getHost() + ":" + session.getPort();

            // JSch authentication failures carry messages beginning "Auth", such as "Auth fail". A
            // cause of InterruptedIOException, which includes socket timeouts, counts as a
            // timeout, and every other JSch error counts as unreachable.
            if (e.getMessage().startsWith("Auth")) {
                throw new ListenerServiceException.AuthenticationFailed(e, endpoint, endpoint.getUsername(), StringUtils.hasText(endpoint.getPassword()), fauxConnectionCommand, e.getMessage());
            }
            else if (e.getCause() instanceof InterruptedIOException) {
                throw new ListenerServiceException.ExternalSystemTimedOut(e.getCause().getMessage(), e.getCause(), endpoint);
            }
            else {
                throw new ListenerServiceException.ExternalSystemUnreachable(e.getMessage(), e, endpoint); // TODO: Can there be system-unreachable login failures?
            }

        } catch (EncryptionException e) {
            // A password that cannot be decrypted is reported as an authentication failure.
            throw new ListenerServiceException.AuthenticationFailed("Error decrypting endpoint password", e, endpoint.getUsername(), true, endpoint.getId(), endpoint.getName(), endpoint.getIpAddress().getHostAddress(), null, null);
        }
    }

    private void configureProxy(Session session) {
        if(!shouldProxyDispatchers  || (proxyUri.getHost() == null) || (proxyUri.getPort() == -1)) {
            return;
        }
        session.setProxy(new ProxyHTTP(proxyUri.getHost(), proxyUri.getPort()));

    }

    @Override
    public void close() {
        if (session != null) {
            session.disconnect();
            session = null;
        }

        endpoint = null;
    }

    @Override
    public boolean isConnected() {
        // A session counts as usable only when it is both connected and authenticated.
        return (session != null && session.isConnected() && sessionIsAuthenticated(session));
    }

    private boolean sessionIsAuthenticated(Session session) {
        try {
            // Reads JSch's private isAuthed flag through reflection; any failure is logged and
            // treated as not authenticated, so isConnected then returns false.
            Field isAuthed = Session.class.getDeclaredField("isAuthed");
            isAuthed.setAccessible(true);
            return isAuthed.getBoolean(session);

        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
            LOGGER.error("Couldn't perform reflection evil");
            return false;
        }
    }

    protected long getRequestId() {
        return REQUEST_COUNTER.getAndIncrement();
    }

    /**
     * Package-private, so a subclass in the same package can override it to supply a different
     * client.
     */
    JSch createClient() {
        return new JSch();
    }
}
