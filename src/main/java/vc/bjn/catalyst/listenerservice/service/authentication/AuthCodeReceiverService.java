package vc.bjn.catalyst.listenerservice.service.authentication;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.glassfish.grizzly.http.server.HttpServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.listenerservice.config.Profiles;

/**
 * Waits for the authorization code that {@link AuthCodeHttpHandlerBean} receives, prints it on stdout
 * for the program that started the Listener Service with {@code -DwaitForCode}, and returns.
 */
@Service
@Profile(Profiles.CODE_RECEIVE)
public class AuthCodeReceiverService implements ApplicationListener<AuthCodeReceivedEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthCodeReceiverService.class);

    @Autowired
    private HttpServer httpServer;

    private final CountDownLatch received = new CountDownLatch(1);

    private volatile String code;

    @Override
    public void onApplicationEvent(AuthCodeReceivedEvent event) {
        if (received.getCount() > 0) {
            code = event.getCode();
            received.countDown();
        }
    }

    /**
     * Blocks until a code arrives, prints it, then lets the HTTP server finish the request that brought it.
     *
     * @throws IOException if interrupted while waiting.
     */
    public void waitForCode() throws IOException {
        try {
            received.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for the authorization code");
        }
        System.out.println(code);
        System.out.flush();
        try {
            // graceful: the response carrying the GIF is completed before the listeners close
            httpServer.shutdown(5, TimeUnit.SECONDS).get(10, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            LOGGER.debug("HTTP server did not shut down cleanly", e);
        }
    }
}
